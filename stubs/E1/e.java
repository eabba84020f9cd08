// Stand-in for webview_flutter_android's AndroidWebkitLibraryPigeonInstanceManager (not served
// here): keeps each instance shared with Dart under an identifier, strongly until Dart releases it
// and weakly until it is collected; h (WebViewTask kind 0) tells Dart of collected instances.
package E1;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.channel.IdentityWeakReference;
import app.channel.InstanceManager;
import app.channel.WebViewTask;

import java.lang.ref.ReferenceQueue;
import java.util.HashMap;
import java.util.WeakHashMap;

public final class e implements InstanceManager {
    public final q1.h_2 a;
    /** identifiers, by instance identity; an entry goes once f no longer holds its reference */
    public final WeakHashMap<IdentityWeakReference, Long> b = new WeakHashMap<>();
    /** weak instances */
    public final HashMap<Long, IdentityWeakReference> c = new HashMap<>();
    /** strong instances */
    public final HashMap<Long, Object> d = new HashMap<>();
    public final ReferenceQueue<Object> e = new ReferenceQueue<>();
    /** weak references to identifiers */
    public final HashMap<IdentityWeakReference, Long> f = new HashMap<>();
    public final Handler g = new Handler(Looper.getMainLooper());
    /** releaseAllFinalizedInstances */
    public final Runnable h = new WebViewTask(0, this);
    private long nextIdentifier = 65536;
    /** the finalization listener has stopped */
    public boolean j;
    /** clearFinalizedWeakReferencesInterval, ms */
    public long k = 3000;

    public e(q1.h_2 finalizationListener) {
        a = finalizationListener;
        g.postDelayed(h, k);
    }

    /** containsInstance */
    public boolean d(Object instance) {
        f();
        return instance != null && b.containsKey(new IdentityWeakReference(instance));
    }

    @Override
    public boolean containsInstance(Object instance) {
        return d(instance);
    }

    /** getInstance */
    public Object e(Long identifier) {
        f();
        IdentityWeakReference reference = c.get(identifier);
        return reference == null ? null : reference.get();
    }

    /** logWarningIfFinalizationListenerHasStopped */
    public void f() {
        if (j) {
            Log.w("PigeonInstanceManager", "The manager was used after calls to the PigeonFinalizationListener has been stopped.");
        }
    }

    public void addDartCreatedInstance(Object instance, long identifier) {
        f();
        add(instance, identifier);
    }

    public long addHostCreatedInstance(Object instance) {
        f();
        if (d(instance)) {
            throw new IllegalArgumentException("Instance of " + instance.getClass() + " has already been added.");
        }
        long identifier = nextIdentifier++;
        add(instance, identifier);
        return identifier;
    }

    public Long getIdentifierForStrongReference(Object instance) {
        f();
        Long identifier = b.get(new IdentityWeakReference(instance));
        if (identifier != null) {
            d.put(identifier, instance);
        }
        return identifier;
    }

    private void add(Object instance, long identifier) {
        if (identifier < 0) {
            throw new IllegalArgumentException("Identifier must be >= 0: " + identifier);
        }
        if (c.containsKey(identifier)) {
            throw new IllegalArgumentException("Identifier has already been added: " + identifier);
        }
        IdentityWeakReference reference = new IdentityWeakReference(instance, e);
        b.put(reference, identifier);
        c.put(identifier, reference);
        f.put(reference, identifier);
        d.put(identifier, instance);
    }
}

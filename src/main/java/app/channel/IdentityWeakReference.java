/*
 * Weak reference usable as a hash-map key that stays findable after its referent is collected.
 */
package app.channel;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

/** Weak reference that compares by the identity of its referent. */
public final class IdentityWeakReference extends WeakReference<Object> {

    public final int identityHash;

    public IdentityWeakReference(Object obj) {
        this(obj, null);
        Intrinsics.checkNotNullParameter(obj, "instance");
    }

    @Override
    public final boolean equals(Object obj) {
        Object referent = get();
        if (referent != null) {
            return (obj instanceof IdentityWeakReference) && ((IdentityWeakReference) obj).get() == referent;
        }
        // Once cleared, the reference equals only itself, so a map lookup with this same reference
        // object still matches its entry.
        return obj == this;
    }

    @Override
    public final int hashCode() {
        return this.identityHash;
    }

    public IdentityWeakReference(Object obj, ReferenceQueue referenceQueue) {
        super(obj, referenceQueue);
        Intrinsics.checkNotNullParameter(obj, "instance");
        // The hash is taken once, while the referent is alive, so it stays the same after the
        // referent is cleared.
        this.identityHash = System.identityHashCode(obj);
    }
}

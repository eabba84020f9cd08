// Stand-in for webview_flutter_android (not served here): the result callback of telling Dart to
// remove its strong reference to a collected instance; a failure is logged.
package E1;

import android.util.Log;

import kotlin.jvm.functions.Function1;

public final class l_2 implements Function1<Object, Object> {
    private final long identifier;

    public l_2(long identifier) {
        this.identifier = identifier;
    }

    @Override
    public Object invoke(Object result) {
        if (((H1.e) result).c instanceof H1.d_2) {
            Log.e("PigeonInstanceManager", "Failed to remove Dart strong reference with identifier: " + identifier);
        }
        return null;
    }
}

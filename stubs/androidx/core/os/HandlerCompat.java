// Stand-in for androidx.core's HandlerCompat (not served here).
package androidx.core.os;

import android.os.Handler;
import android.os.Looper;

public final class HandlerCompat {
    public static Handler createAsync(Looper looper) {
        // Needs API 28 here; androidx.core also covers older releases.
        return Handler.createAsync(looper);
    }
}

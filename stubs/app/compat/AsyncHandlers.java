// Stand-in for androidx.core's HandlerCompat (not served here).
package app.compat;

import android.os.Handler;
import android.os.Looper;

public final class AsyncHandlers {
    public static Handler createAsync(Looper looper) {
        return Handler.createAsync(looper);
    }
}

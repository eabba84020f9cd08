// Stand-in for datatransport's TransportRuntime (not served here; R8 name). The runtime is not available here.
package n0;

import android.content.Context;

public abstract class h_2 {
    private static h_2 instance;

    /** initialize */
    public static void b(Context context) {
        // This always throws here; datatransport's TransportRuntime.initialize builds the runtime
        // instead.
        if (instance == null) {
            throw new UnsupportedOperationException("datatransport runtime is not available");
        }
    }

    /** getInstance */
    public static h_2 a() {
        if (instance == null) {
            throw new IllegalStateException("Not initialized!");
        }
        return instance;
    }

    /** newFactory(destination) */
    public abstract b0.m_2 c(Object destination);
}

// Stand-in for play-services-code-scanner's scanner client (not served here).
package app.scanner;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

public abstract class BarcodeScanClient {
    public static final Object LOCK = new Object();
    /** The source and cancel source of the one scan that may be pending. */
    public static final AtomicReference pendingScan = new AtomicReference();
    public static boolean downloadRequested;

    public final Context context;
    public final Options options;

    protected BarcodeScanClient(Context context, Options options) {
        this.context = context;
        this.options = options;
    }

    /** Logs a scan outcome with the start times (ML Kit's Firelog logger). */
    public abstract void logResult(int code, long startElapsedRealtime, long startTimeMillis);

    public static final class Options {
        public final int formats;

        public Options(int formats) {
            this.formats = formats;
        }
    }
}

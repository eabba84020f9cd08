// Stand-in for androidx.work's Logger (not served here): logcat at WorkManager's default level (INFO).
package androidx.work;

import android.util.Log;

public final class Logger {
    private static final Logger DEFAULT = new Logger(Log.INFO);
    public final int level;

    public Logger(int level) {
        this.level = level;
    }

    /** "WM-" plus at most 20 characters of the tag. */
    public static String tagWithPrefix(String tag) {
        return "WM-" + (tag.length() > 20 ? tag.substring(0, 20) : tag);
    }

    public static Logger get() {
        return DEFAULT;
    }

    public void debug(String tag, String message) {
        if (level <= Log.DEBUG) {
            Log.d(tag, message);
        }
    }
}

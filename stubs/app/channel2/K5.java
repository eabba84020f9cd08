// Stand-in for ML Kit's per-options logger (not served here; R8 name).
package app.channel2;

import android.content.Context;

public final class K5 {
    /** The component key of the logger. */
    public static final Object i = new Object();
    public final Context context;
    public final h1.j_2 prefs;
    public final G5 sink;

    public K5(Context context, h1.j_2 prefs, G5 sink) {
        this.context = context;
        this.prefs = prefs;
        this.sink = sink;
    }
}

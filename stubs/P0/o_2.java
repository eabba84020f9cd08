// Stand-in for an ML Kit component (not served here; R8 name).
package P0;

import android.content.Context;

public final class o_2 {
    /** Its component key. */
    public static final Object b = new Object();
    public final Context context;
    public final h1.j_2 prefs;

    public o_2(Context context, h1.j_2 prefs) {
        this.context = context;
        this.prefs = prefs;
    }
}

// Stand-in for ML Kit's Firelog sink (not served here; R8 name).
package app.channel2;

import android.content.Context;

public final class G5 {
    public final Context context;
    public final E5 options;

    public G5(Context context, E5 options) {
        this.context = context;
        this.options = options;
    }
}

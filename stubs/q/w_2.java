// Stand-in for androidx.core.view.WindowInsetsCompat (not served here), holding the platform WindowInsets.
package q;

import android.view.WindowInsets;

public final class w_2 {
    public final WindowInsets windowInsets;

    public w_2(WindowInsets insets) {
        this.windowInsets = insets;
    }
}

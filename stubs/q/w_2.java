// Stand-in for androidx.core.view.WindowInsetsCompat (not served here): a is the platform insets.
package q;

import android.view.WindowInsets;

public final class w_2 {
    public final WindowInsets a;

    public w_2(WindowInsets insets) {
        this.a = insets;
    }
}

// Stand-in for androidx.core's WindowInsetsCompat builder for API 30 and above (not served here);
// the compat type bits equal the platform's WindowInsets.Type bits.
package q;

import android.graphics.Insets;
import android.view.WindowInsets;

public final class n_2 extends o_2 {
    private final WindowInsets.Builder builder;

    public n_2(w_2 insets) {
        builder = new WindowInsets.Builder(insets.windowInsets);
    }

    @Override
    public void c(int typeMask, m.b_2 insets) {
        builder.setInsets(typeMask, Insets.of(insets.left, insets.top, insets.right, insets.bottom));
    }

    @Override
    public w_2 b() {
        return new w_2(builder.build());
    }
}

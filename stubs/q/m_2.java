// Stand-in for androidx.core's WindowInsetsCompat builder for API 29 (not served here): only the
// system bars (status 1, navigation 2) have a setter there.
package q;

import android.graphics.Insets;
import android.view.WindowInsets;

public final class m_2 extends o_2 {
    private final WindowInsets.Builder builder;

    public m_2(w_2 insets) {
        builder = new WindowInsets.Builder(insets.windowInsets);
    }

    @Override
    public void c(int typeMask, m.b_2 insets) {
        if ((typeMask & 3) != 0) {
            builder.setSystemWindowInsets(Insets.of(insets.left, insets.top, insets.right, insets.bottom));
        }
    }

    @Override
    public w_2 b() {
        return new w_2(builder.build());
    }
}

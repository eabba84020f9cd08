// Stand-in for androidx.core's WindowInsetsCompat builder before API 29 (not served here): only
// the system window insets can be replaced.
package q;

public final class k_2 extends o_2 {
    private w_2 insets;

    public k_2(w_2 insets) {
        this.insets = insets;
    }

    @Override
    public void c(int typeMask, m.b_2 value) {
        if ((typeMask & 3) != 0) {
            insets = new w_2(insets.windowInsets.replaceSystemWindowInsets(value.left, value.top, value.right, value.bottom));
        }
    }

    @Override
    public w_2 b() {
        return insets;
    }
}

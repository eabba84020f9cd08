// Stand-in for androidx.core.view.WindowInsetsCompat.Builder's implementation (not served here):
// c sets the insets of the types in a WindowInsetsCompat.Type mask, b builds.
package q;

public abstract class o_2 {
    public abstract void c(int typeMask, m.b_2 insets);

    public abstract w_2 b();
}

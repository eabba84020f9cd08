// Stand-in for androidx.core.view.OnApplyWindowInsetsListener (not served here), its View parameter stripped.
package q;

public interface c_2 {
    w_2 c(w_2 insets);
}

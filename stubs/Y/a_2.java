// Stand-in for androidx.work's ConstraintListener (not served here; R8 name).
package Y;

public interface a_2 {
    /** onConstraintChanged */
    void a(Object newValue);
}

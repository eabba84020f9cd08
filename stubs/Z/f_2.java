// Stand-in for androidx.work's ConstraintTracker (not served here; R8 name).
package Z;

public abstract class f_2 {
    /** currentState */
    public Object e_2;
}

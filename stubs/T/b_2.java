// Stand-in for androidx.work's ExecutionListener (not served here; R8 name).
package T;

public interface b_2 {
    /** onExecuted */
    void c(b0.j_2 id, boolean needsReschedule);
}

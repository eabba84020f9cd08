// Stand-in for androidx.work's WorkGenerationalId (not served here; R8 name).
package b0;

public final class j_2 {
    /** workSpecId */
    public final String a;
    public final int b;

    public j_2(String workSpecId, int generation) {
        this.a = workSpecId;
        this.b = generation;
    }
}

// Stand-in for androidx.work's WorkSpec (not served here; R8 name): id and generation.
package b0;

public final class o_2 {
    public final String a;
    public final int t;

    public o_2(String id, int generation) {
        this.a = id;
        this.t = generation;
    }
}

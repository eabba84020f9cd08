// Stand-in for androidx.work's WorkSpec (not served here; R8 name): id and generation.
package b0;

public final class o_2 {
    public final String a;
    public final int t;

    public o_2(String a, int t) {
        this.a = a;
        this.t = t;
    }
}

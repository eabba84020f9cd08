// Stand-in for androidx.work's StartStopToken (not served here; R8 name).
package T;

public final class j_2 {
    public final b0.j_2 id;

    public j_2(b0.j_2 id) {
        this.id = id;
    }
}

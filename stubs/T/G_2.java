// Stand-in for androidx.work's WorkerWrapper (not served here; R8 name).
package T;

public final class G_2 {
    /** The WorkSpec. */
    public final b0.o_2 a;

    public G_2(b0.o_2 workSpec) {
        this.a = workSpec;
    }
}

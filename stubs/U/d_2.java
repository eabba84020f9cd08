// Stand-in for androidx.work's TimeLimiter (not served here; R8 name): stops work through its launcher.
package U;

public final class d_2 {
    public final Launcher b;

    public d_2(Launcher launcher) {
        this.b = launcher;
    }

    /** WorkLauncher.stopWork(token, stopReason) */
    public interface Launcher {
        void l(T.j_2 token, int stopReason);
    }
}

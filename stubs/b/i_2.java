// Stand-in for androidx.activity's ReportFullyDrawnExecutorImpl (not served here; R8 name).
package b;

public final class i_2 {
    /** The pending runnable. */
    public Runnable d;
}

// Stand-in for androidx.work's CancelWorkRunnable (not served here; R8 name). WorkManager's database and
// schedulers are not here, so cancelling cannot run.
package O0;

public final class B3 {
    /** cancel(workManagerImpl, workSpecId) */
    public static void a(T.s_2 workManager, String workSpecId) {
        // Throws, unlike WorkManager, which cancels it.
        throw new UnsupportedOperationException("WorkManager is not available to cancel " + workSpecId);
    }
}

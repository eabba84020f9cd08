// Stand-in for androidx.work's WorkTimer.WorkTimerRunnable (not served here); only its type is used.
package app.work.core;

public final class TimeoutTask {
}

// Stand-in for play-services-code-scanner's completion logger (not served here).
package app.scanner;

import app.tasks.PendingTask;

import com.google.mlkit.common.MlKitException;

public final class ScanCompletionListener {
    public final BarcodeScanClient client;
    public final long startElapsedRealtime;
    public final long startTimeMillis;

    public ScanCompletionListener(BarcodeScanClient client, long startElapsedRealtime, long startTimeMillis) {
        this.client = client;
        this.startElapsedRealtime = startElapsedRealtime;
        this.startTimeMillis = startTimeMillis;
    }

    /** Logs 0 for a result, the scanner's code for an MlKitException, 13 (internal) otherwise. */
    public void onComplete(PendingTask task) {
        Exception e = task.exception;
        int code = e == null ? 0 : e instanceof MlKitException ? ((MlKitException) e).getErrorCode() : 13;
        client.logResult(code, startElapsedRealtime, startTimeMillis);
    }
}

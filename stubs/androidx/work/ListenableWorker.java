// Stand-in for WorkManager's ListenableWorker (not served here): the worker's context, input,
// stop state and result.
package androidx.work;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class ListenableWorker {
    private final Context appContext;
    private final WorkerParameters workerParams;
    /** -256 is WorkInfo.STOP_REASON_NOT_STOPPED. */
    private final AtomicInteger stopReason = new AtomicInteger(-256);

    public ListenableWorker(Context appContext, WorkerParameters workerParams) {
        this.appContext = appContext;
        this.workerParams = workerParams;
    }

    public final Context getApplicationContext() {
        return appContext;
    }

    public final Data getInputData() {
        return workerParams.getInputData();
    }

    public final int getStopReason() {
        return stopReason.get();
    }

    /** Called once when WorkManager stops the worker; the worker should end its work soon. */
    public void onStopped() {}

    final void stop(int reason) {
        if (stopReason.compareAndSet(-256, reason)) {
            onStopped();
        }
    }

    /**
     * Unlike WorkManager's Result, these keep no output data, and there are no success(Data) or
     * failure(Data) overloads.
     */
    public abstract static class Result {
        final int kind;

        Result(int kind) {
            this.kind = kind;
        }

        public static Result success() {
            return new Result(0) {};
        }

        public static Result failure() {
            return new Result(1) {};
        }

        public static Result retry() {
            return new Result(2) {};
        }
    }
}

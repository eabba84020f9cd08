// Stand-in for WorkManager's WorkerParameters (not served here): what one run of a worker gets.
package androidx.work;

/**
 * Holds two values only; WorkManager's WorkerParameters also carries the work id and tags.
 */
public final class WorkerParameters {
    private final Data inputData;
    private final int runAttemptCount;

    public WorkerParameters(Data inputData, int runAttemptCount) {
        this.inputData = inputData;
        this.runAttemptCount = runAttemptCount;
    }

    public Data getInputData() {
        return inputData;
    }

    public int getRunAttemptCount() {
        return runAttemptCount;
    }
}

// Stand-in for Play services' TaskCompletionSource (not served here).
package app.tasks;

public final class TaskSource {
    public final PendingTask task = new PendingTask();
    public final CancelSource.Token token;

    public TaskSource(CancelSource.Token token) {
        this.token = token;
    }
}

// Stand-in for Play services' Task implementation (not served here): completes once, then runs its listeners.
package app.tasks;

import java.util.ArrayList;

public final class PendingTask {
    public final ArrayList<ListenerEntry> listeners = new ArrayList<>();
    public boolean complete;
    public Object result;
    public Exception exception;

    public boolean trySetResult(Object value) {
        synchronized (this) {
            if (complete) {
                return false;
            }
            complete = true;
            result = value;
        }
        flushIfComplete();
        return true;
    }

    public void setException(Exception e) {
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            exception = e;
        }
        flushIfComplete();
    }

    /** Hands every waiting listener to its executor once the task is complete. */
    public void flushIfComplete() {
        ArrayList<ListenerEntry> ready;
        synchronized (this) {
            if (!complete) {
                return;
            }
            ready = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (ListenerEntry entry : ready) {
            entry.executor.execute(() -> entry.listener.onComplete(this));
        }
    }
}

// Stand-in for a Play services Task (not served here; R8 name): completes once with a result, a
// cancel or a failure; i() hands the outcome to the listeners queued in b, each once.
package U0;

public final class n_2 {
    static final int PENDING = 0;
    static final int SUCCESS = 1;
    static final int CANCELED = 2;
    static final int FAILED = 3;

    public final k_2 b = new k_2();
    volatile int state = PENDING;
    Object result;
    Exception exception;

    public void setResult(Object value) {
        complete(SUCCESS, value, null);
    }

    public void cancel() {
        complete(CANCELED, null, null);
    }

    public void setException(Exception error) {
        complete(FAILED, null, error);
    }

    private void complete(int outcome, Object value, Exception error) {
        synchronized (b) {
            if (state != PENDING) {
                throw new IllegalStateException("Task is already complete");
            }
            result = value;
            exception = error;
            state = outcome;
        }
        i();
    }

    /** Runs the queued listeners once the task is complete. */
    public void i() {
        while (true) {
            j_2 entry;
            synchronized (b) {
                if (state == PENDING || (entry = b.queue.poll()) == null) {
                    return;
                }
            }
            entry.call(this);
        }
    }
}

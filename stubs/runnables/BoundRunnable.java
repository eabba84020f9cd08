// Stand-in for androidx.work's SerialExecutorImpl.Task (not served here): runs the command, then hands over to the
// next queued task under the executor's lock.
package runnables;

import app.work.core.SerialExecutor;

public final class BoundRunnable implements Runnable {
    public final SerialExecutor executor;
    public final Runnable command;
    public final int kind;
    public final boolean flag;

    public BoundRunnable(SerialExecutor executor, Runnable command, int kind, boolean flag) {
        this.executor = executor;
        this.command = command;
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public void run() {
        try {
            command.run();
        } finally {
            synchronized (executor.lock) {
                executor.scheduleNext();
            }
        }
    }
}

// Stand-in for a Play services callback binder (not served here): the binder the service answers on for a task.
package app.remote;

import android.os.Binder;

import app.tasks.TaskSource;

public final class ResultCallback extends Binder {
    public final TaskSource taskSource;
    public final int kind;

    public ResultCallback(TaskSource taskSource, int kind) {
        this.taskSource = taskSource;
        this.kind = kind;
    }
}

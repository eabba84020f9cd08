// Stand-in for a Play services Tasks listener entry (not served here; R8 name): one listener and
// the executor it runs on; which outcome it hears follows from the constructor used.
package U0;

import app.channel.MethodForwardTarget;

import java.util.concurrent.Executor;

public final class j_2 {
    final Executor executor;
    final Object listener;
    final int outcome;

    public j_2(Executor executor, MethodForwardTarget onSuccess) {
        this(executor, onSuccess, n_2.SUCCESS);
    }

    public j_2(Executor executor, c_2 onCanceled) {
        this(executor, onCanceled, n_2.CANCELED);
    }

    public j_2(Executor executor, e onFailure) {
        this(executor, onFailure, n_2.FAILED);
    }

    private j_2(Executor executor, Object listener, int outcome) {
        this.executor = executor;
        this.listener = listener;
        this.outcome = outcome;
    }

    void call(n_2 task) {
        if (task.state != outcome) {
            return;
        }
        executor.execute(() -> {
            if (outcome == n_2.SUCCESS) {
                ((MethodForwardTarget) listener).forward(task.result);
            } else if (outcome == n_2.CANCELED) {
                ((c_2) listener).a();
            } else {
                ((e) listener).b(task.exception);
            }
        });
    }
}

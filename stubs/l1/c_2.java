// Stand-in for ML Kit's Google code scanner client (a Play services UI; not served here; R8 name).
// There is no camera: the start program or a test plays the user with scan(outcome), where the
// outcome is the raw text read (String), null for a cancelled scan, or an Exception for a failure.
// It completes the oldest scan in progress, or else the next one started.
package l1;

import android.app.Activity;

import java.util.ArrayDeque;

public final class c_2 {
    private static final ArrayDeque<U0.n_2> open = new ArrayDeque<>();
    private static final ArrayDeque<Object[]> waiting = new ArrayDeque<>();

    public final Activity activity;
    public final k1.a_2 options;

    public c_2(Activity activity, k1.a_2 options) {
        this.activity = activity;
        this.options = options;
    }

    /** startScan(): a task that completes when the user has scanned or cancelled. */
    public U0.n_2 b() {
        U0.n_2 task = new U0.n_2();
        Object[] outcome;
        synchronized (c_2.class) {
            outcome = waiting.poll();
            if (outcome == null) {
                open.add(task);
                return task;
            }
        }
        finish(task, outcome[0]);
        return task;
    }

    public static void scan(Object outcome) {
        U0.n_2 task;
        synchronized (c_2.class) {
            task = open.poll();
            if (task == null) {
                waiting.add(new Object[]{outcome});
                return;
            }
        }
        finish(task, outcome);
    }

    /** Drops scans in progress and queued outcomes (between tests). */
    public static synchronized void reset() {
        open.clear();
        waiting.clear();
    }

    private static void finish(U0.n_2 task, Object outcome) {
        if (outcome == null) {
            task.cancel();
        } else if (outcome instanceof Exception) {
            task.setException((Exception) outcome);
        } else {
            task.setResult(new j1.a_2((String) outcome));
        }
    }
}

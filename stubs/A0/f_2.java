// Stand-in for Play services' GoogleApi (not served here; R8 name). No Play services connection exists here.
package A0;

import android.content.Context;

public abstract class f_2 {
    public final Context context;
    public final b0.c_2 api;
    public final b_2 options;
    public final e settings;

    protected f_2(Context context, b0.c_2 api, b_2 options, e settings) {
        this.context = context;
        this.api = api;
        this.options = options;
        this.settings = settings;
    }

    /** doBestEffortWrite: needs the Play services API manager, which this host does not have. */
    protected final U0.n_2 b(int method, B0.i_2 call) {
        // Always throws; GoogleApi instead schedules the call and returns a Task.
        throw new UnsupportedOperationException("Play services API " + api.name + " is not available");
    }
}

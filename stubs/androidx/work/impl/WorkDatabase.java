// Stand-in for androidx.work's WorkDatabase (not served here), with the R8 member names the files call.
package androidx.work.impl;

import android.database.Cursor;

public abstract class WorkDatabase {
    /** workSpecDao */
    public abstract b0.q_2 t();

    /** assertNotSuspendingTransaction */
    public abstract void b();

    /** query */
    public abstract Cursor m(w.p_2 query);
}

// Stand-in for androidx.work's WorkSpecDao_Impl (not served here; R8 name).
package b0;

import androidx.work.impl.WorkDatabase;

public class q_2 implements androidx.work.impl.model.WorkSpecDao {
    /** The database the DAO queries. */
    public final WorkDatabase a;

    public q_2(WorkDatabase database) {
        this.a = database;
    }
}

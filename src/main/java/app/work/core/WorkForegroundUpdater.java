/*
 * Holds the processor, the work spec and a WorkSpecDao taken from the given database. The static
 * block only builds a prefixed log tag and discards it.
 */
package app.work.core;

import androidx.work.Logger;
import androidx.work.impl.Processor;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecDao;

public final class WorkForegroundUpdater {
    static {
        Logger.tagWithPrefix("WMFgUpdater");
    }

    public final Processor processor;
    public final WorkSpec workSpec;
    public final WorkSpecDao workTable;

    public WorkForegroundUpdater(WorkDatabase workDatabase, Processor processor, WorkSpec workSpec) {
        this.processor = processor;
        this.workSpec = workSpec;
        this.workTable = workDatabase.t();
    }
}

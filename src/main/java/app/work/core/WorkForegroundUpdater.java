package app.work.core;

import androidx.work.Logger;

import androidx.work.impl.WorkDatabase;

import model.WorkSpec;
import model.WorkTable;

import processing.Processor;

public final class WorkForegroundUpdater {
    static {
        // The returned tag is discarded, so only the call itself takes effect.
        Logger.tagWithPrefix("WMFgUpdater");
    }

    public final Processor processor;
    public final WorkSpec workSpec;
    public final WorkTable workTable;

    public WorkForegroundUpdater(WorkDatabase workDatabase, Processor processor, WorkSpec workSpec) {
        this.processor = processor;
        this.workSpec = workSpec;
        // Only the table obtained here is kept; the database reference is not stored.
        this.workTable = workDatabase.t();
    }
}

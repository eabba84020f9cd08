package app.work.core;

import logging.Logger2;

public final class WorkProgressUpdater {
    static {
        // The tag is computed but not stored, and the class keeps no state.
        Logger2.tagWithPrefix("WorkProgressUpdater");
    }
}

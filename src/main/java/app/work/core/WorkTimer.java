package app.work.core;

import logging.Logger2;

import app.pairing.LanPairingHandler;

import app.core.WorkId;

import java.util.HashMap;

public final class WorkTimer {
    public static final String TAG = Logger2.tagWithPrefix("WorkTimer");
    public final Object lock = new Object();
    public final LanPairingHandler taskExecutor;
    public final HashMap timeouts = new HashMap();
    public final HashMap timerTasks = new HashMap();

    public WorkTimer(LanPairingHandler lanPairingHandler) {
        this.taskExecutor = lanPairingHandler;
    }

    /**
     * Both maps change under the same lock. An id with no timeout leaves both maps untouched and
     * logs nothing.
     */
    public final void stopTimer(WorkId id) {
        synchronized (this.lock) {
            if (this.timeouts.remove(id) != null) {
                Logger2.get().debug(TAG, "Stopping timer for ".concat(String.valueOf(id)));
                this.timerTasks.remove(id);
            }
        }
    }
}

/*
 * Tracks per-work timers in two maps guarded by one lock. stopTimer clears a work id from both
 * maps, but only when a timeout entry existed; otherwise it does nothing and logs nothing.
 */
package app.work.core;

import androidx.work.Logger;

import app.pairing.LanPairingHandler;

import app.core.WorkId;

import java.util.HashMap;

public final class WorkTimer {
    public static final String TAG = Logger.tagWithPrefix("WorkTimer");
    public final Object lock = new Object();
    public final LanPairingHandler taskExecutor;
    /**
     * Both maps are keyed by WorkId, and every access must hold lock.
     */
    public final HashMap timeouts = new HashMap();
    public final HashMap timerTasks = new HashMap();

    public WorkTimer(LanPairingHandler lanPairingHandler) {
        this.taskExecutor = lanPairingHandler;
    }

    public final void stopTimer(WorkId id) {
        synchronized (this.lock) {
            if (this.timeouts.remove(id) != null) {
                Logger.get().debug(TAG, "Stopping timer for ".concat(String.valueOf(id)));
                this.timerTasks.remove(id);
            }
        }
    }
}

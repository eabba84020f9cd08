/*
 * Only computes a prefixed log tag at class load and discards it.
 */
package app.work.core;

import androidx.work.Logger;

public final class WorkProgressUpdater {
    static {
        Logger.tagWithPrefix("WorkProgressUpdater");
    }
}

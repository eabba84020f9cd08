// Stand-in for androidx.work's StartStopToken (not served here).
package app.work;

import app.core.WorkId;

public final class StartToken {
    public final WorkId id;

    public StartToken(WorkId id) {
        this.id = id;
    }
}

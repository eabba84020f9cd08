// Stand-in for a Play services Tasks executor (not served here).
package app.tasks;

import java.util.concurrent.Executor;

public interface TaskExecutor extends Executor {
}

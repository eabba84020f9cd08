// Stand-in for a Play services Tasks listener record (not served here).
package app.tasks;

import app.scanner.ScanCompletionListener;

public final class ListenerEntry {
    public final TaskExecutor executor;
    public final ScanCompletionListener listener;

    public ListenerEntry(TaskExecutor executor, ScanCompletionListener listener) {
        this.executor = executor;
        this.listener = listener;
    }
}

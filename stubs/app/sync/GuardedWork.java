// Stand-in for datatransport's SynchronizationGuard.CriticalSection (not served here).
package app.sync;

public interface GuardedWork {
    Object flushPendingEvents();
}

// Stand-in for datatransport's WorkInitializer (not served here): reschedules the stored events' contexts.
package app.scheduling;

import app.storage.EventStore;
import app.transport.TransportTarget;

public final class EventRescheduler {
    public final Object eventStore;
    public final Scheduler scheduler;

    public EventRescheduler(EventStore eventStore, Scheduler scheduler) {
        this.eventStore = eventStore;
        this.scheduler = scheduler;
    }

    /** datatransport's WorkScheduler. */
    public interface Scheduler {
        void schedule(TransportTarget context, int attemptNumber, boolean force);
    }
}

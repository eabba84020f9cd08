package state;

import notification.PendingNotificationState;

/** Holds NotificationHandler's PendingNotificationState; drain hands on the event it holds. */
public final class StateHolder {
    public final Object state;

    public StateHolder(Object state) {
        this.state = state;
    }

    public void drain() {
        PendingNotificationState s = (PendingNotificationState) state;
        s.eventSink.emit(s.pendingEvent, null);
    }
}

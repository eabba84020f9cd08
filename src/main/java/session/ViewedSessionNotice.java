package session;

/** A "session viewed" marker: SessionNotifier.cancelIfCurrent cancels the session's notification. */
public final class ViewedSessionNotice {
    public final String sessionId;
    /** The viewed event, or null to cancel whatever the session shows. */
    public final String eventId;
    public final boolean handled;

    public ViewedSessionNotice(String sessionId, String eventId, boolean handled) {
        this.sessionId = sessionId;
        this.eventId = eventId;
        this.handled = handled;
    }
}

package session;

import java.util.HashMap;

/** SessionNotifier's per-session bookkeeping. */
public final class SessionNotifierState {
    public HashMap<String, Object> sessionStates;
    /** Notification tag to the event id it last posted. */
    public HashMap<String, String> latestEventIds;
}

/*
 * Value event carrying a session id with a status string and its detail; equality and hashing use
 * all three fields.
 */
package app.webview;

import java.util.Objects;

public final class RouteStatusEvent implements RouteEvent {
    public final String detail;
    public final long sessionId;
    public final String status;
    public RouteStatusEvent(long sessionId, String status, String detail) {
        this.sessionId = sessionId;
        this.status = status;
        this.detail = detail;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RouteStatusEvent)) return false;
        RouteStatusEvent event = (RouteStatusEvent) other;
        if (this.sessionId != event.sessionId) return false;
        if (!Objects.equals(status, event.status)) return false;
        if (!Objects.equals(detail, event.detail)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds fields as 31 times (31 times id hash plus status hash) plus detail hash,
        // dereferencing both strings, so a null status or detail throws here while equals accepts
        // it.
        return detail.hashCode() + ((status.hashCode() + (Long.hashCode(sessionId) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "RouteStatusEvent(sessionId=" + sessionId + ", status=" + status + ", detail=" + detail + ")";
    }
}

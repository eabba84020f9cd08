/*
 * Value event carrying a session id with the origin and route that became ready; equality and
 * hashing use all three fields.
 */
package app.webview;

import java.util.Objects;

public final class RouteReadyEvent implements RouteEvent {
    public final String origin;
    public final long sessionId;
    public final String route;
    public RouteReadyEvent(long sessionId, String origin, String route) {
        this.sessionId = sessionId;
        this.origin = origin;
        this.route = route;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RouteReadyEvent)) return false;
        RouteReadyEvent event = (RouteReadyEvent) other;
        if (this.sessionId != event.sessionId) return false;
        if (!Objects.equals(origin, event.origin)) return false;
        if (!Objects.equals(route, event.route)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds fields as 31 times (31 times id hash plus origin hash) plus route hash; origin and
        // route must be non-null here even though equals tolerates null.
        return route.hashCode() + ((origin.hashCode() + (Long.hashCode(sessionId) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "RouteReadyEvent(sessionId=" + sessionId + ", origin=" + origin + ", route=" + route + ")";
    }
}

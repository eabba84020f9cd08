/*
 * Bundles the owner, the per-route identity token and the session id for the event forwarder that
 * RouteOwner.open creates.
 */
package app.webview;

public final class RouteOwnerToken {
    public final RouteOwner owner;
    public final Object token;
    public final long sessionId;

    public RouteOwnerToken(RouteOwner owner, Object token, long sessionId) {
        this.owner = owner;
        this.token = token;
        this.sessionId = sessionId;
    }
}

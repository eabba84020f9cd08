/*
 * Owns at most one active LAN route, guarded by lock. open builds a new client, swaps it in and
 * closes the route it replaces. closeSession, closeProfile and close remove the route when it
 * matches and then close its client outside the lock. Each route gets a fresh token object, and
 * dispatchIfCurrent compares tokens by identity, so events from a replaced client are dropped.
 * After close, open throws and no event is forwarded.
 */
package app.webview;

import android.content.SharedPreferences;

import com.rensania.app.rensania_mobile.MainActivity;

import app.lan.LanRouteClient;

public final class RouteOwner implements AutoCloseable {
    public final WebBridgeHandler routeFactory;
    public final RouteEventListener eventListener;
    /**
     * Guards activeRoute and closed. Every read or write of either field in this class happens
     * inside it.
     */
    public final Object lock;
    public ActiveRoute activeRoute;
    public boolean closed;

    public RouteOwner(WebBridgeHandler routeFactory, RouteEventListener eventListener) {
        this.routeFactory = routeFactory;
        this.eventListener = eventListener;
        this.lock = new Object();
    }

    // Forwards the event only while the given token still belongs to the open route.
    public static final void dispatchIfCurrent(RouteOwner owner, Object token, RouteEvent event) {
        boolean current;
        synchronized (owner.lock) {
            ActiveRoute activeRoute = owner.activeRoute;
            // The token is compared by reference. An event is forwarded only if its route is still
            // active and the owner is not closed.
            current = (activeRoute != null ? activeRoute.token : null) == token && !owner.closed;
        }
        if (current) {
            owner.eventListener.invoke(event);
        }
    }

    /**
     * Returns true only when an active route has the given session id. The connect request is then
     * made outside the lock.
     */
    public final boolean keepAlive(long sessionId) {
        BridgeResource bridgeResource;
        synchronized (this.lock) {
            ActiveRoute activeRoute = this.activeRoute;
            bridgeResource = null;
            if (activeRoute != null) {
                if (activeRoute.sessionId != sessionId) {
                    activeRoute = null;
                }
                if (activeRoute != null) {
                    bridgeResource = activeRoute.client;
                }
            }
        }
        if (bridgeResource == null) {
            return false;
        }
        ((LanRouteClient) bridgeResource.delegate).core.requestConnect();
        return true;
    }

    @Override
    public final void close() {
        ActiveRoute activeRoute;
        synchronized (this.lock) {
            // A second close finds closed already set and has nothing to release.
            if (this.closed) {
                activeRoute = null;
            } else {
                this.closed = true;
                activeRoute = this.activeRoute;
                this.activeRoute = null;
            }
        }
        if (activeRoute != null) {
            BridgeResource client = activeRoute.client;
            client.close();
        }
    }

    public final void open(long sessionId, String profileId, String gatewayOrigin) {
        // A fresh token is created for each open, and the client is built before the lock is
        // taken.
        Object token = new Object();
        WebBridgeHandler webBridgeHandler = this.routeFactory;
        RouteOwnerToken routeOwnerToken = new RouteOwnerToken(this, token, sessionId);
        MainActivity activity = webBridgeHandler.controller.activity;
        SharedPreferences preferences = webBridgeHandler.controller.preferences;
        ConnectionEventForwarder connectionEventForwarder = new ConnectionEventForwarder(routeOwnerToken);
        LanRouteClient lanRouteClient = new LanRouteClient(activity, preferences, profileId, gatewayOrigin, connectionEventForwarder);
        BridgeResource bridgeResource = new BridgeResource(lanRouteClient);
        boolean wasClosed = false;
        ActiveRoute activeRoute;
        synchronized (this.lock) {
            if (this.closed) {
                wasClosed = true;
                activeRoute = null;
            } else {
                activeRoute = this.activeRoute;
                this.activeRoute = new ActiveRoute(profileId, sessionId, token, bridgeResource);
            }
        }
        // If the owner was closed meanwhile, the unused client is closed and the caller gets
        // IllegalStateException.
        if (wasClosed) {
            bridgeResource.close();
            throw new IllegalStateException("Connection route owner is closed");
        }
        // The replaced route, whatever its profile or session, is closed only after it is no
        // longer reachable through activeRoute.
        if (activeRoute != null) {
            BridgeResource client = activeRoute.client;
            client.close();
        }
        // If monitoring fails, the route is removed only while its token is still the current one,
        // because another open may already have replaced it. The new client is then closed and the
        // exception rethrown.
        try {
            bridgeResource.startNetworkMonitoring();
        } catch (RuntimeException e) {
            synchronized (this.lock) {
                ActiveRoute current = this.activeRoute;
                if ((current == null ? null : current.token) == token) {
                    this.activeRoute = null;
                }
            }
            bridgeResource.close();
            throw e;
        }
    }

    public final boolean closeSession(long sessionId) throws Exception {
        ActiveRoute activeRoute;
        synchronized (this.lock) {
            activeRoute = this.activeRoute;
            // A session mismatch leaves the active route untouched. The return value tells whether
            // a route was closed.
            if (activeRoute == null || activeRoute.sessionId != sessionId) {
                activeRoute = null;
            } else {
                this.activeRoute = null;
            }
        }
        if (activeRoute != null) {
            AutoCloseable bridgeResource = activeRoute.client;
            bridgeResource.close();
        }
        return activeRoute != null;
    }

    public final void closeProfile(String profileId) {
        ActiveRoute activeRoute;
        synchronized (this.lock) {
            activeRoute = this.activeRoute;
            // The profile id is compared with equals against the stored id. RouteController passes
            // a normalized id.
            if (activeRoute == null || !activeRoute.profileId.equals(profileId)) {
                activeRoute = null;
            } else {
                this.activeRoute = null;
            }
        }
        if (activeRoute != null) {
            BridgeResource client = activeRoute.client;
            client.close();
        }
    }
}

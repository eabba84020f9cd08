package notifier;

import app.lan.LanRouteClient;
import app.webview.ActiveRoute;
import app.webview.RouteController;
import app.webview.RouteOwner;

/**
 * Kind 3 (target a RouteController): told that the local network permission was granted, it asks
 * the active route, if any, to connect again now that the LAN is reachable.
 */
public final class ResultNotifier {
    public final int kind;
    public final Object target;

    public ResultNotifier(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public void notifyChanged() {
        RouteOwner owner = ((RouteController) target).routeOwner;
        ActiveRoute route;
        synchronized (owner.lock) {
            route = owner.activeRoute;
        }
        if (route != null) {
            ((LanRouteClient) route.client.delegate).core.requestConnect();
        }
    }
}

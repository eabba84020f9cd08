package app.lan;

/**
 * Listener of one LAN route: status codes 1..10 and the ready route (1 = LAN, 2 = gateway).
 * plugin.bridge.ChannelHandler.setConnectionStatus calls onStatusChanged and LanConnector opens
 * routes through OpenBrowserNotifier; both reach the two callbacks declared here.
 */
public interface LanEndpointListener extends OpenBrowserNotifier {
    void onRouteStatus(String detail, int status);

    void onRouteReady(String origin, int route);

    default void onStatusChanged(String detail, int status) {
        onRouteStatus(detail, status);
    }

    @Override
    default void open(String url, int route) {
        onRouteReady(url, route);
    }
}

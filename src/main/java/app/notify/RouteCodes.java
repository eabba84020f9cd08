/*
 * Both methods return the route code unchanged, so 1 stays LAN and 2 stays gateway on either path.
 */
package app.notify;

/** Route codes as LanConnector passes them on: 1 = LAN, 2 = gateway. */
public final class RouteCodes {
    private RouteCodes() {
    }

    public static int fromCode(int code) {
        return code;
    }

    public static int wrap(int code) {
        return code;
    }
}

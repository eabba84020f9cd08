/*
 * Checked exception that keeps the rejection reason apart from its prefixed message.
 */
package app.lan;

public final class LanAuthRejectedException extends Exception {
    public final String reason;

    public LanAuthRejectedException(String reason) {
        super("A rejected LAN authentication: " + reason);
        this.reason = reason;
    }
}

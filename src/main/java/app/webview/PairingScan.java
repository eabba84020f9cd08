/*
 * Holds the coordinator and the pending attempt as plain Objects and casts them back only when
 * failing.
 */
package app.webview;

/**
 * One QR scan for a pairing attempt: coordinator is the PairingCoordinator, pending the
 * PendingPairing. fail(error) is the scan's shared error path: it fails the attempt with
 * pairing_failed if it is still current.
 */
public final class PairingScan {
    public final Object coordinator;
    public final Object pending;

    public PairingScan(Object coordinator, Object pending) {
        this.coordinator = coordinator;
        this.pending = pending;
    }

    public void fail(Exception error) {
        // A null or blank message falls back to the exception's simple class name, for example
        // 'SocketTimeoutException'.
        String message = error.getMessage();
        ((PairingCoordinator) coordinator).completePairing((PendingPairing) pending, "pairing_failed",
                message == null || message.isBlank() ? error.getClass().getSimpleName() : message);
    }
}

package b0;

import app.webview.PairingCoordinator;
import app.webview.PendingPairing;

/**
 * One QR scan for a pairing attempt: d is the PairingCoordinator, e_2 the PendingPairing. e(error)
 * is the scan's shared error path: it fails the attempt with pairing_failed if it is still current.
 */
public final class l_2 {
    public final Object d;
    public final Object e_2;

    public l_2(Object coordinator, Object pending) {
        this.d = coordinator;
        this.e_2 = pending;
    }

    public void e(Exception error) {
        String message = error.getMessage();
        ((PairingCoordinator) d).completePairing((PendingPairing) e_2, "pairing_failed",
                message == null || message.isBlank() ? error.getClass().getSimpleName() : message);
    }
}

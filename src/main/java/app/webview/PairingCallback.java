/*
 * Listener that links the scan task back to the pairing scan it was built for. Completion clears a
 * pending pairing that is still current, and failure hands the exception to the scan.
 */
package app.webview;

public final class PairingCallback implements U0.c_2, U0.e {
    public final PairingScan callback;

    public PairingCallback(PairingScan callback) {
        this.callback = callback;
    }

    // Ends the pending pairing if it is still the current one.
    @Override
    public void a() {
        PairingScan callback = this.callback;
        PairingCoordinator coordinator = (PairingCoordinator) callback.coordinator;
        PendingPairing current = coordinator.pendingPairing;
        PendingPairing pending = (PendingPairing) callback.pending;
        // The comparison is by identity, so a callback from a superseded or already finished
        // pairing does nothing.
        if (current != pending) return;
        
        coordinator.pendingPairing = null;
        pending.callback.sendPairingResult(false, true);
    }

    @Override
    public void b(Exception err) {
        this.callback.fail(err);
    }
}

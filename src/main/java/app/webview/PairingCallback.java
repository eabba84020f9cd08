package app.webview;

/**
 * Registered on the scan task under both listener interfaces. a() ends the attempt and b()
 * forwards the error to the shared error path.
 */
public final class PairingCallback implements U0.c_2, U0.e {
    public final b0.l_2 callback;

    public PairingCallback(b0.l_2 callback) {
        this.callback = callback;
    }

    // Ends the pending pairing if it is still the current one.
    @Override
    public void a() {
        b0.l_2 callback = this.callback;
        PairingCoordinator coordinator = (PairingCoordinator) callback.d;
        PendingPairing current = coordinator.pendingPairing;
        PendingPairing pending = (PendingPairing) callback.e_2;
        if (current != pending) return;
        
        coordinator.pendingPairing = null;
        // The slot is cleared before the callback runs, so a new pairing may already start from
        // within it.
        pending.callback.sendPairingResult(false, true);
    }

    @Override
    public void b(Exception err) {
        this.callback.e(err);
    }
}

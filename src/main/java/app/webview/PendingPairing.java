/*
 * Mutable state of one pairing attempt: the profile and gateway it targets, the forwarder that
 * holds the Flutter result, the LAN client opened during pairing, and whether it is waiting for
 * the local network permission. Equality and hashing are value-based over all five fields, while
 * the coordinator tracks the current attempt by reference.
 */
package app.webview;

import app.lan.LanRouteClient;

public final class PendingPairing {
    public final String profileId;
    public final String gatewayOrigin;
    public final ConnectionEventForwarder callback;
    /**
     * Null until a client is opened. The coordinator closes it and resets it to null when the
     * pairing ends.
     */
    public LanRouteClient client;
    /**
     * startPairing sets this when the permission is missing, and then does not call beginPairing
     * right away.
     */
    public boolean waitingForPermission;

    public PendingPairing(String profileId, String gatewayOrigin, ConnectionEventForwarder callback) {
        this.profileId = profileId;
        this.gatewayOrigin = gatewayOrigin;
        this.callback = callback;
        this.client = null;
        this.waitingForPermission = false;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PendingPairing)) return false;
        PendingPairing pendingPairing = (PendingPairing) other;
        if (!this.profileId.equals(pendingPairing.profileId)) return false;
        if (!this.gatewayOrigin.equals(pendingPairing.gatewayOrigin)) return false;
        if (!this.callback.equals(pendingPairing.callback)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.client, pendingPairing.client)) return false;
        if (this.waitingForPermission != pendingPairing.waitingForPermission) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Fold with multiplier 31 in field order. A null client contributes 0, so an attempt
        // without a client still hashes.
        return Boolean.hashCode(this.waitingForPermission) + ((this.client == null ? 0 : this.client.hashCode()) + ((this.callback.hashCode() + ((this.gatewayOrigin.hashCode() + this.profileId.hashCode() * 31) * 31)) * 31)) * 31;
    }

    @Override
    public final String toString() {
        return "Pending(profileId=" + this.profileId + ", gatewayOrigin=" + this.gatewayOrigin + ", callback=" + this.callback + ", client=" + this.client + ", waitingForPermission=" + this.waitingForPermission + ')';
    }
}

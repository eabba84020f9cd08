/*
 * Value pair of a session id and the Flutter result that must answer it. Equality and hashing
 * cover both fields.
 */
package app.webview;

import io.flutter.plugin.common.MethodChannel;

public final class PendingRequest {
    public final long sessionId;
    public final MethodChannel.Result result;

    public PendingRequest(long sessionId, MethodChannel.Result result) {
        this.sessionId = sessionId;
        this.result = result;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PendingRequest)) return false;
        PendingRequest pendingRequest = (PendingRequest) other;
        if (this.sessionId != pendingRequest.sessionId) return false;
        if (!this.result.equals(pendingRequest.result)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Two-field fold: for example, sessionId 2 (Long.hashCode 2) and a result hash of 5 give
        // 2*31+5 = 67.
        return this.result.hashCode() + (Long.hashCode(this.sessionId) * 31);
    }

    @Override
    public final String toString() {
        return "PendingRequest(sessionId=" + this.sessionId + ", result=" + this.result + ')';
    }
}

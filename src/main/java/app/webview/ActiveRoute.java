/*
 * Immutable record of the single open route: the profile and session that own it, the identity
 * token used to recognise callbacks from it, and the client resource that is closed when the route
 * is replaced or dropped. Equality and hashing cover all four fields.
 */
package app.webview;

public final class ActiveRoute {
    public final String profileId;
    public final long sessionId;
    public final Object token;
    public final BridgeResource client;

    public ActiveRoute(String profileId, long sessionId, Object token, BridgeResource client) {
        this.profileId = profileId;
        this.sessionId = sessionId;
        this.token = token;
        this.client = client;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ActiveRoute)) return false;
        ActiveRoute activeRoute = (ActiveRoute) other;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.profileId, activeRoute.profileId)) return false;
        if (this.sessionId != activeRoute.sessionId) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.token, activeRoute.token)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.client, activeRoute.client)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int i = this.profileId.hashCode();
        // Fields are folded with multiplier 31 in the order profileId, sessionId, token, client;
        // for example, field hashes 1, 2, 3 and 4 give ((1*31+2)*31+3)*31+4 = 31810.
        return this.client.hashCode() + (this.token.hashCode() + (Long.hashCode(this.sessionId) + (i * 31)) * 31) * 31;
    }

    @Override
    public final String toString() {
        return "Active(profileId=" + this.profileId + ", sessionId=" + this.sessionId + ", token=" + this.token + ", client=" + this.client + ')';
    }
}

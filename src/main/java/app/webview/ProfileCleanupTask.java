/*
 * Deferred LAN-endpoint cleanup run through invoke, in two modes picked by kind: kind 0 keeps only
 * the endpoints of a given set of profile ids, and any other kind clears the single profile id in
 * payload. Stored keys are the prefix lan_endpoint_v1.profile. followed by the id passed twice
 * through LanRouteClient.encode, and both modes hand clearProfile the id in that encoded form.
 */
package app.webview;

import android.content.SharedPreferences;

import app.lan.LanRouteClient;

import java.util.HashSet;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ProfileCleanupTask implements Function0 {
    public final int kind;
    public final RouteController owner;
    public final Object payload;

    public ProfileCleanupTask(RouteController owner, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0: {
                Set keepProfileIds = (Set) payload;
                SharedPreferences preferences = owner.preferences;
                // Only the reconcile mode checks for missing preferences; the single-profile mode
                // passes them straight to clearProfile.
                if (preferences == null) {
                    throw new IllegalArgumentException("Profile reconciliation input is invalid");
                }
                HashSet keepKeys = new HashSet<>();
                for (Object profileId : keepProfileIds) {
                    keepKeys.add("lan_endpoint_v1.profile.".concat(LanRouteClient.encode(LanRouteClient.encode((String) profileId))));
                }
                // Drop every stored LAN endpoint whose profile is not in the kept set.
                for (String key : new HashSet<>(preferences.getAll().keySet())) {
                    // The loop iterates a copy of the keys, so clearProfile can remove entries
                    // without disturbing it.
                    if (key.startsWith("lan_endpoint_v1.profile.") && !keepKeys.contains(key)) {
                        // substring(24) removes the 24-character prefix, leaving the
                        // already-encoded id.
                        LanRouteClient.clearProfile(preferences, key.substring(24));
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                String profileId = (String) payload;
                LanRouteClient.clearProfile(owner.preferences, LanRouteClient.encode(LanRouteClient.encode(profileId)));
                return Unit.INSTANCE;
            }
        }
    }
}

/*
 * Reads and writes one profile's paired endpoint as a JSON string in SharedPreferences. The key is
 * fixed at construction from the profile id, so each instance touches a single entry. saveEndpoint
 * writes every LanEndpointInfo field and loadEndpoint reads the same names back, so the two must
 * change together. Both report failures as IllegalStateException.
 */
package app.config;

import android.content.SharedPreferences;

import app.lan.LanCodec;
import app.lan.LanEndpointInfo;
import app.lan.LanRouteClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The paired A of one profile, kept as JSON under "lan_endpoint_v1.profile." + encode(encode(id))
 * in the "rensania_native_routes" preferences.
 */
public final class ConfigStore {
    public static final String KEY_PREFIX = "lan_endpoint_v1.profile.";
    public final SharedPreferences preferences;
    public final String key;

    public ConfigStore(SharedPreferences preferences, String profileId) {
        this.preferences = preferences;
        // The profile id passes through LanRouteClient.encode twice before being appended, and any
        // other code reading this record must derive the key the same way.
        this.key = KEY_PREFIX + LanRouteClient.encode(LanRouteClient.encode(profileId));
    }

    /** The stored endpoint, or null; a record that cannot be read throws IllegalStateException. */
    public LanEndpointInfo loadEndpoint() {
        // A missing entry means this profile has nothing paired, which is returned as null rather
        // than as an error.
        String text = preferences.getString(key, null);
        if (text == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            JSONArray routes = json.getJSONArray("routes");
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < routes.length(); i++) {
                list.add(routes.getString(i));
            }
            // A missing or mistyped field raises JSONException. isNull is also true when
            // gatewayOrigin is absent, so the endpoint then loads with a null gatewayOrigin.
            return new LanEndpointInfo(json.getInt("state"), json.getString("endpointId"), json.getString("deviceId"),
                    json.getString("deviceName"), LanCodec.fromBase64Url(json.getString("publicKey")),
                    LanCodec.fromBase64Url(json.getString("fingerprint")), json.getInt("port"), list,
                    json.isNull("gatewayOrigin") ? null : json.getString("gatewayOrigin"), json.getString("pairedAt"));
        } catch (JSONException | IllegalArgumentException e) {
            // An IllegalArgumentException raised while decoding the base64url fields is reported
            // through this same error.
            throw new IllegalStateException("LAN endpoint record is unreadable", e);
        }
    }

    public void saveEndpoint(LanEndpointInfo endpoint) {
        try {
            // Byte arrays are written as base64url. A missing gatewayOrigin is written as
            // JSONObject.NULL, because put with a null value would remove the key; loadEndpoint's
            // isNull check then reads it back as null.
            JSONObject json = new JSONObject().put("state", endpoint.state)
                    .put("endpointId", endpoint.endpointId).put("deviceId", endpoint.deviceId)
                    .put("deviceName", endpoint.deviceName).put("publicKey", LanCodec.toBase64Url(endpoint.publicKey))
                    .put("fingerprint", LanCodec.toBase64Url(endpoint.fingerprint)).put("port", endpoint.port)
                    .put("routes", new JSONArray(endpoint.routes))
                    .put("gatewayOrigin", endpoint.gatewayOrigin == null ? JSONObject.NULL : endpoint.gatewayOrigin)
                    .put("pairedAt", endpoint.pairedAt);
            // commit writes synchronously and returns false on failure, so a failed save becomes
            // an exception rather than passing unseen.
            if (!preferences.edit().putString(key, json.toString()).commit()) {
                throw new IllegalStateException("LAN endpoint could not be saved");
            }
        } catch (JSONException e) {
            // Wrapped, so every save failure reaches the caller as the same unchecked type.
            throw new IllegalStateException(e);
        }
    }
}

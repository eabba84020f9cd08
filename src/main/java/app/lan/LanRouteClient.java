package app.lan;

import android.content.Context;
import android.content.SharedPreferences;

import app.callbacks.TaskCallback;
import app.config.ConfigStore;
import app.keystore.KeyStoreHelper;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import org.json.JSONObject;

/**
 * The LAN client of one profile: its LanConnector (core) over the profile's stored endpoint, with
 * the gateway origin as fallback, reporting to the given listener; and the QR pairing run.
 */
public final class LanRouteClient implements AutoCloseable {
    public final LanConnector core;

    public LanRouteClient(Context context, SharedPreferences preferences, String profileId, String gatewayOrigin,
            LanEndpointListener listener) {
        this.core = new LanConnector(context, new ConfigStore(preferences, profileId), new KeyStoreHelper(),
                gatewayOrigin, new plugin.bridge.ChannelHandler(0, listener));
    }

    /** Pairs by QR text on the core's worker; the outcome reaches callback (TaskCallback kind 3). */
    public void pair(String qrText, String deviceName, TaskCallback callback) {
        int generation;
        synchronized (core.lock) {
            generation = ++core.connectionGeneration;
        }
        core.worker.execute(new IdentityVerificationTask(core, qrText, deviceName, callback, generation));
    }

    @Override
    public void close() {
        core.close();
    }

    /** Key-safe form of a profile id: base64url of its UTF-8 bytes. Keys apply it twice. */
    public static String encode(String value) {
        return LanCodec.toBase64Url(value.getBytes(StandardCharsets.UTF_8));
    }

    /** The name RouteController uses for encode. */
    public static String canonicalProfileId(String profileId) {
        return encode(profileId);
    }

    /**
     * Removes a profile's stored endpoint, given the encoded key suffix encode(encode(profileId)),
     * with the device key it names. An unreadable record is removed all the same.
     */
    public static void clearProfile(SharedPreferences preferences, String encodedProfileId) {
        String key = ConfigStore.KEY_PREFIX + encodedProfileId;
        String record = preferences.getString(key, null);
        try {
            String deviceId = record == null ? "" : new JSONObject(record).optString("deviceId");
            KeyStore store = KeyStoreHelper.loadKeyStore();
            if (!deviceId.isEmpty() && store.containsAlias(KeyStoreHelper.aliasFor(deviceId))) {
                store.deleteEntry(KeyStoreHelper.aliasFor(deviceId));
            }
        } catch (org.json.JSONException ignored) {
            // Nothing names a key; the record goes anyway.
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        if (!preferences.edit().remove(key).commit()) {
            throw new IllegalStateException("LAN endpoint could not be removed");
        }
    }
}

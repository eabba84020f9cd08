/*
 * The constructor keeps publicKey, fingerprint and routes as given, without copying, so later
 * changes to those objects show through. ConfigStore saves every field as JSON and reads it back,
 * with the byte arrays as base64url and gatewayOrigin as the one field that may be null.
 */
package app.lan;

import java.util.List;

/**
 * The paired A as stored per profile. state is the pairing state (1 = saved before
 * pair_client_finish, 2 = activated; LanConnector promotes 1 to 2 after a healthy session) and
 * pairedAt the pairing time (ISO-8601 UTC) that LanPairingHandler writes.
 */
public final class LanEndpointInfo {
    public final int state;
    public final String endpointId;
    public final String deviceId;
    public final String deviceName;
    public final byte[] publicKey;
    public final byte[] fingerprint;
    public final int port;
    /**
     * A raw List: ConfigStore fills it with Strings on load and writes it through JSONArray on
     * save.
     */
    public final List routes;
    public final String gatewayOrigin;
    public final String pairedAt;

    public LanEndpointInfo(int state, String endpointId, String deviceId, String deviceName,
            byte[] publicKey, byte[] fingerprint, int port, List routes, String gatewayOrigin, String pairedAt) {
        this.state = state;
        this.endpointId = endpointId;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.publicKey = publicKey;
        this.fingerprint = fingerprint;
        this.port = port;
        this.routes = routes;
        this.gatewayOrigin = gatewayOrigin;
        this.pairedAt = pairedAt;
    }
}

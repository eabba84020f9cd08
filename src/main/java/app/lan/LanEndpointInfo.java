package app.lan;

import java.util.List;

/**
 * The paired A as stored per profile. protocolVersion holds the pairing state (1 = saved before
 * pair_client_finish, 2 = activated; LanConnector promotes 1 to 2 after a healthy session) and
 * profileName holds the pairing time (ISO-8601 UTC) that LanPairingHandler writes.
 */
public final class LanEndpointInfo {
    public final int protocolVersion;
    public final String endpointId;
    public final String deviceId;
    public final String deviceName;
    public final byte[] publicKey;
    public final byte[] fingerprint;
    public final int port;
    public final List routes;
    public final String gatewayOrigin;
    public final String profileName;

    public LanEndpointInfo(int protocolVersion, String endpointId, String deviceId, String deviceName,
            byte[] publicKey, byte[] fingerprint, int port, List routes, String gatewayOrigin, String profileName) {
        this.protocolVersion = protocolVersion;
        this.endpointId = endpointId;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.publicKey = publicKey;
        this.fingerprint = fingerprint;
        this.port = port;
        this.routes = routes;
        this.gatewayOrigin = gatewayOrigin;
        this.profileName = profileName;
    }
}

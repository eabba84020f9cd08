// Stand-in for the desktop peer A (not served here): its side of the LAN session handshake that
// app.lan.LanSecureSession documents, then the relay it serves (PeerRelay).
package peer;

import app.channel2.PairingCrypto;
import app.core.EphemeralKeyPair;
import app.lan.LanCodec;
import app.lan.LanFrameValidator;
import app.lan.LanSecureSession;
import app.lan.LanWireConnection;

import java.io.Closeable;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class PeerSession implements DesktopPeer.ConnectionHandler, Closeable {
    /** The session protocol version this A speaks. */
    public final int protocol;
    private final Set<LanSecureSession> live = ConcurrentHashMap.newKeySet();

    public PeerSession(int protocol) {
        this.protocol = protocol;
    }

    /** Serves a session_hello connection: the handshake, then the relay until it ends. */
    @Override
    public void handle(DesktopPeer peer, LanWireConnection wire, JSONObject first) throws Exception {
        if (!"session_hello".equals(first.optString("type"))) return;
        LanSecureSession session = accept(peer, wire, first);
        if (session == null) return;
        live.add(session);
        try {
            new PeerRelay(session).run();
        } finally {
            live.remove(session);
        }
    }

    /** Ends the sessions being served (A going away). */
    @Override
    public void close() {
        for (LanSecureSession session : live) session.close();
    }

    /**
     * A's side of the handshake for a session_hello already read from wire: the session, or null
     * after a session_rejected (another protocol, an unknown or revoked device, a bad proof).
     */
    public LanSecureSession accept(DesktopPeer peer, LanWireConnection wire, JSONObject hello) throws Exception {
        LanFrameValidator.requireExactKeys(hello, "type", "protocol", "endpointId", "deviceId",
                "clientEphemeralPublicKey", "clientNonce");
        String endpointId = peer.endpointId;
        String deviceId = hello.getString("deviceId");
        if (hello.getInt("protocol") != protocol) return reject(wire, "unsupported_version");
        DesktopPeer.Device device = endpointId.equals(hello.getString("endpointId")) ? peer.devices.get(deviceId) : null;
        if (device == null) return reject(wire, "unknown_device");
        if (device.revoked) return reject(wire, "device_revoked");
        byte[] deviceKey = device.identityKeySpki;
        byte[] clientEphemeral = LanCodec.fromBase64Url(hello.getString("clientEphemeralPublicKey"));
        byte[] clientNonce = LanCodec.decodeExact(hello.getString("clientNonce"), 32);
        EphemeralKeyPair ephemeral = PairingCrypto.generateEphemeralKeyPair();
        byte[] serverEphemeral = (byte[]) ephemeral.publicKey;
        byte[] serverNonce = new byte[32];
        new SecureRandom().nextBytes(serverNonce);
        byte[] serverClaim = LanCodec.buildTranscript("session_server_claim_v1", endpointId, deviceId,
                clientEphemeral, clientNonce, serverEphemeral, serverNonce);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(peer.identity.getPrivate());
        signer.update(serverClaim);
        byte[] serverProof = signer.sign();
        wire.send(new JSONObject().put("type", "session_challenge").put("protocol", protocol)
                .put("serverEphemeralPublicKey", LanCodec.toBase64Url(serverEphemeral))
                .put("serverNonce", LanCodec.toBase64Url(serverNonce))
                .put("proofSignature", LanCodec.toBase64Url(serverProof)));
        JSONObject proof = LanSecureSession.expect(wire.receive(), "session_proof");
        LanFrameValidator.requireExactKeys(proof, "type", "proofSignature");
        byte[] clientClaim = LanCodec.buildTranscript("session_client_claim_v1",
                PairingCrypto.sha256(serverClaim), serverProof);
        if (!LanSecureSession.verify(PairingCrypto.parsePublicKey(deviceKey), clientClaim,
                LanCodec.fromBase64Url(proof.getString("proofSignature")))) {
            return reject(wire, "invalid_proof");
        }
        wire.send(new JSONObject().put("type", "session_ready"));
        byte[] shared = PairingCrypto.agreeSecret((PrivateKey) ephemeral.privateKey, clientEphemeral);
        return new LanSecureSession(wire, LanSecureSession.sessionKey(shared, endpointId, deviceId,
                clientNonce, serverNonce), "server", "client");
    }

    private static LanSecureSession reject(LanWireConnection wire, String reason) throws Exception {
        wire.send(new JSONObject().put("type", "session_rejected").put("reason", reason));
        wire.close();
        return null;
    }
}

// Stand-in for the desktop peer A (not served here): listens on 127.0.0.1, makes pairing offers
// (printed as QR text), runs A's side of the pairing handshake with its own P-256 identity key and
// records the paired devices. Connections whose first frame is not a pairing frame go to
// sessionHandler (the LAN session and relay side). Built from the app's own LanCodec,
// PairingCrypto, LanWireConnection, PairingOffer and LanPairingHandler's message statics.
// Run: java -cp target/classes:<android-all jar> peer.DesktopPeer [port [offerSeconds]]
package peer;

import app.channel2.PairingCrypto;
import app.lan.LanCodec;
import app.lan.LanFrameValidator;
import app.lan.LanWireConnection;
import app.lan.PairingOffer;
import app.pairing.LanPairingHandler;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class DesktopPeer implements Closeable {
    /** A device that finished pairing with A. */
    public static final class Device {
        public final String deviceId;
        public final String displayName;
        public final byte[] identityKeySpki;
        public final String activatedAt;
        public volatile boolean revoked;

        Device(String deviceId, String displayName, byte[] identityKeySpki, String activatedAt) {
            this.deviceId = deviceId;
            this.displayName = displayName;
            this.identityKeySpki = identityKeySpki;
            this.activatedAt = activatedAt;
        }
    }

    /** Serves a connection whose first frame is not a pairing frame. */
    public interface ConnectionHandler {
        void handle(DesktopPeer peer, LanWireConnection wire, JSONObject first) throws Exception;
    }

    static final class Offer {
        final PairingOffer offer;
        final KeyPair pairKey;
        final long expires;
        boolean used;

        Offer(PairingOffer offer, KeyPair pairKey, long expires) {
            this.offer = offer;
            this.pairKey = pairKey;
            this.expires = expires;
        }
    }

    public final String endpointId;
    public final KeyPair identity;
    public final byte[] identitySpki;
    public final ServerSocket server;
    public final Map<String, Device> devices;
    public volatile ConnectionHandler sessionHandler;
    private final Map<String, Offer> offers = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public DesktopPeer(int port) throws IOException, GeneralSecurityException {
        this(port, UUID.randomUUID().toString(), newKeyPair(), new ConcurrentHashMap<>());
    }

    /** A up again after close(): the same endpoint, identity key, paired devices and port. */
    public DesktopPeer(DesktopPeer stopped) throws IOException {
        this(stopped.port(), stopped.endpointId, stopped.identity, stopped.devices);
        sessionHandler = stopped.sessionHandler;
    }

    private DesktopPeer(int port, String endpointId, KeyPair identity, Map<String, Device> devices) throws IOException {
        this.endpointId = endpointId;
        this.identity = identity;
        this.devices = devices;
        identitySpki = identity.getPublic().getEncoded();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Accepts connections on a daemon thread, each served on its own daemon thread. */
    public DesktopPeer start() {
        thread("rensania-peer-accept", () -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    // A connection that raced close() is dropped: A has stopped.
                    if (server.isClosed()) {
                        socket.close();
                        return;
                    }
                    thread("rensania-peer-connection", () -> serve(socket));
                } catch (IOException closed) {
                    return;
                }
            }
        });
        return this;
    }

    /** A new one-time offer valid for validMillis (negative: already expired), as QR text. */
    public String makeOffer(long validMillis) throws GeneralSecurityException {
        KeyPair pairKey = newKeyPair();
        byte[] secret = new byte[32];
        random.nextBytes(secret);
        ArrayList<String> addresses = new ArrayList<>(List.of(server.getInetAddress().getHostAddress()));
        byte[] fingerprint = PairingCrypto.sha256(identitySpki);
        byte[] point = PairingCrypto.encodePoint((ECPublicKey) pairKey.getPublic());
        PairingOffer offer = new PairingOffer(endpointId, UUID.randomUUID().toString(), secret, point,
                fingerprint, port(), addresses, null);
        long expires = System.currentTimeMillis() + validMillis;
        offers.put(offer.offerId, new Offer(offer, pairKey, expires));
        return "rensania://pair?v=1&endpoint=" + offer.endpointId + "&offer=" + offer.offerId
                + "&secret=" + LanCodec.toBase64Url(secret) + "&pairKey=" + LanCodec.toBase64Url(point)
                + "&aKeyFingerprint=" + LanCodec.toBase64Url(fingerprint) + "&port=" + offer.port
                + "&addresses=" + URLEncoder.encode(String.join(",", addresses), StandardCharsets.UTF_8)
                + "&expires=" + expires;
    }

    /** Stops A: no new connections, and the sessions being served end. */
    @Override
    public void close() throws IOException {
        server.close();
        if (sessionHandler instanceof Closeable) ((Closeable) sessionHandler).close();
    }

    private void serve(Socket socket) {
        try (LanWireConnection wire = new LanWireConnection(socket)) {
            JSONObject first = wire.receive();
            if ("pair_client_hello".equals(first.optString("type"))) {
                pair(wire, first);
            } else if (sessionHandler != null) {
                sessionHandler.handle(this, wire, first);
            }
        } catch (Exception e) {
            System.err.println("A: connection ended: " + e);
        }
    }

    /** A's side of the pairing handshake for one pair_client_hello. */
    void pair(LanWireConnection wire, JSONObject hello) throws Exception {
        LanFrameValidator.requireExactKeys(hello, "type", "protocol", "endpointId", "offerId",
                "clientEphemeralPublicKey", "ciphertext");
        Offer entry = offers.get(hello.getString("offerId"));
        if (entry == null || hello.getInt("protocol") != 1 || !endpointId.equals(hello.getString("endpointId"))) {
            refuse(wire, "unknown_offer");
            return;
        }
        PairingOffer offer = entry.offer;
        synchronized (entry) {
            if (entry.used || System.currentTimeMillis() >= entry.expires) {
                refuse(wire, entry.used ? "offer_used" : "offer_expired");
                return;
            }
        }
        byte[] clientEphemeral = LanCodec.fromBase64Url(hello.getString("clientEphemeralPublicKey"));
        byte[] shared = PairingCrypto.agreeSecret(entry.pairKey.getPrivate(), clientEphemeral);
        byte[] sessionKey = PairingCrypto.hkdfExpand(shared,
                PairingCrypto.sha256(LanCodec.buildTranscript("pairing_salt_v1", offer.secret, offer.endpointId, offer.offerId)),
                LanCodec.buildTranscript("pairing_key_v1", offer.endpointId, offer.offerId), 32);
        JSONObject clientHello;
        try {
            clientHello = LanPairingHandler.decryptReply(sessionKey, "pair_client_hello", offer, hello.getString("ciphertext"));
        } catch (GeneralSecurityException e) {
            refuse(wire, "decrypt_failed");
            return;
        }
        LanFrameValidator.requireExactKeys(clientHello, "deviceId", "displayName", "identityPublicKeySpki",
                "clientNonce", "proofSignature");
        String deviceId = clientHello.getString("deviceId");
        String displayName = clientHello.getString("displayName");
        byte[] clientSpki = LanCodec.fromBase64Url(clientHello.getString("identityPublicKeySpki"));
        PublicKey clientKey = PairingCrypto.parsePublicKey(clientSpki);
        byte[] clientClaim = LanCodec.buildTranscript("pair_client_claim_v1", offer.endpointId, offer.offerId, deviceId,
                displayName, clientEphemeral, clientSpki, LanCodec.decodeExact(clientHello.getString("clientNonce"), 32));
        if (!verify(clientKey, clientClaim, clientHello.getString("proofSignature"))) {
            refuse(wire, "invalid_proof");
            return;
        }
        synchronized (entry) {
            if (entry.used) {
                refuse(wire, "offer_used");
                return;
            }
            entry.used = true;
        }
        byte[] serverNonce = new byte[32];
        random.nextBytes(serverNonce);
        byte[] serverClaim = LanCodec.buildTranscript("pair_server_claim_v1", PairingCrypto.sha256(clientClaim), deviceId,
                identitySpki, serverNonce);
        byte[] serverProof = sign(identity.getPrivate(), serverClaim);
        wire.send(frame("pair_server_hello", offer, sessionKey, new JSONObject().put("deviceId", deviceId)
                .put("identityPublicKeySpki", LanCodec.toBase64Url(identitySpki))
                .put("serverNonce", LanCodec.toBase64Url(serverNonce))
                .put("proofSignature", LanCodec.toBase64Url(serverProof))));
        JSONObject finishFrame = wire.receive();
        LanPairingHandler.verifyMessage(finishFrame, "pair_client_finish", offer);
        JSONObject finish = LanPairingHandler.decryptReply(sessionKey, "pair_client_finish", offer,
                finishFrame.getString("ciphertext"));
        LanFrameValidator.requireExactKeys(finish, "deviceId", "proofSignature");
        byte[] clientFinish = LanCodec.buildTranscript("pair_client_finish_v1", PairingCrypto.sha256(serverClaim), serverProof);
        if (!deviceId.equals(finish.getString("deviceId"))
                || !verify(clientKey, clientFinish, finish.getString("proofSignature"))) {
            refuse(wire, "invalid_proof");
            return;
        }
        byte[] clientFinishProof = LanCodec.fromBase64Url(finish.getString("proofSignature"));
        String activatedAt = Instant.now().toString();
        devices.put(deviceId, new Device(deviceId, displayName, clientSpki, activatedAt));
        byte[] serverFinish = LanCodec.buildTranscript("pair_server_finish_v1", PairingCrypto.sha256(clientFinish),
                clientFinishProof, activatedAt);
        wire.send(frame("pair_server_finish", offer, sessionKey, new JSONObject().put("deviceId", deviceId)
                .put("activatedAt", activatedAt)
                .put("proofSignature", LanCodec.toBase64Url(sign(identity.getPrivate(), serverFinish)))));
        System.out.println("A: paired " + deviceId + " (" + displayName + ")");
    }

    private static JSONObject frame(String type, PairingOffer offer, byte[] sessionKey, JSONObject body) throws Exception {
        return new JSONObject().put("type", type).put("protocol", 1).put("endpointId", offer.endpointId)
                .put("offerId", offer.offerId)
                .put("ciphertext", LanPairingHandler.encryptMessage(sessionKey, type, offer, body));
    }

    private static void refuse(LanWireConnection wire, String code) throws Exception {
        wire.send(new JSONObject().put("type", "handshake_failure").put("code", code));
    }

    static byte[] sign(PrivateKey key, byte[] data) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key);
        signer.update(data);
        return signer.sign();
    }

    static boolean verify(PublicKey key, byte[] data, String signature) throws GeneralSecurityException {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(LanCodec.fromBase64Url(signature));
    }

    static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    private static void thread(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        DesktopPeer peer = new DesktopPeer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        peer.sessionHandler = new PeerSession(1);
        peer.start();
        long validMillis = (args.length > 1 ? Long.parseLong(args[1]) : 600) * 1000L;
        System.out.println("A: listening on 127.0.0.1:" + peer.port());
        System.out.println(peer.makeOffer(validMillis));
        Thread.currentThread().join();
    }
}

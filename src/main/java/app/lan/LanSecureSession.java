package app.lan;

import app.channel2.PairingCrypto;
import app.config.LanKeyPair;
import app.core.EphemeralKeyPair;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The authenticated, encrypted session with the paired A that carries the relay's JSON frames
 * over a LanWireConnection. Handshake (protocol 1), all messages in clear JSON:
 * <ol>
 * <li>phone: session_hello {protocol, endpointId, deviceId, clientEphemeralPublicKey, clientNonce}
 * <li>A: session_challenge {protocol, serverEphemeralPublicKey, serverNonce, proofSignature}, the
 * proof A's identity key signs over transcript session_server_claim_v1 [endpointId, deviceId,
 * clientEphemeralPublicKey, clientNonce, serverEphemeralPublicKey, serverNonce]; checked against
 * the identity key saved at pairing
 * <li>phone: session_proof {proofSignature}, the device key's signature over
 * session_client_claim_v1 [SHA-256(server claim), server proof]
 * <li>A: session_ready {}
 * </ol>
 * A answers any step with session_rejected {reason} ("unsupported_version", "unknown_device",
 * "device_revoked", "invalid_proof"), raised here as LanAuthRejectedException; a challenge of
 * another protocol raises "unsupported_version". Keys: ECDH P-256 of the two ephemeral keys, HKDF
 * with salt SHA-256(session_salt_v1 [clientNonce, serverNonce]) and info session_key_v1
 * [endpointId, deviceId]. Each frame is sealed as pairing seals its messages (FrameCipher), per
 * direction and sequence number.
 */
public final class LanSecureSession implements Closeable {
    public static final int PROTOCOL = 1;
    public final LanWireConnection wire;
    public final FrameCipher outbound;
    public final FrameCipher inbound;
    public final AtomicBoolean closed = new AtomicBoolean();
    public volatile Thread readerThread;
    public volatile LanSessionListener listener;

    public LanSecureSession(LanWireConnection wire, byte[] sessionKey, String outbound, String inbound) {
        this.wire = wire;
        this.outbound = new FrameCipher(sessionKey, outbound);
        this.inbound = new FrameCipher(sessionKey, inbound);
    }

    public static LanSecureSession connect(LanEndpointInfo endpoint, LanKeyPair keyPair, String address)
            throws IOException, JSONException, GeneralSecurityException, LanAuthRejectedException {
        LanWireConnection wire = LanWireConnection.connect(endpoint.port, address, 10000);
        try {
            EphemeralKeyPair ephemeral = PairingCrypto.generateEphemeralKeyPair();
            byte[] clientEphemeral = (byte[]) ephemeral.publicKey;
            byte[] clientNonce = new byte[32];
            new SecureRandom().nextBytes(clientNonce);
            wire.send(new JSONObject().put("type", "session_hello").put("protocol", PROTOCOL)
                    .put("endpointId", endpoint.endpointId).put("deviceId", endpoint.deviceId)
                    .put("clientEphemeralPublicKey", LanCodec.toBase64Url(clientEphemeral))
                    .put("clientNonce", LanCodec.toBase64Url(clientNonce)));
            JSONObject challenge = expect(wire.receive(), "session_challenge");
            LanFrameValidator.requireExactKeys(challenge, "type", "protocol", "serverEphemeralPublicKey",
                    "serverNonce", "proofSignature");
            if (challenge.getInt("protocol") != PROTOCOL) throw new LanAuthRejectedException("unsupported_version");
            byte[] serverEphemeral = LanCodec.fromBase64Url(challenge.getString("serverEphemeralPublicKey"));
            byte[] serverNonce = LanCodec.decodeExact(challenge.getString("serverNonce"), 32);
            byte[] serverClaim = LanCodec.buildTranscript("session_server_claim_v1", endpoint.endpointId,
                    endpoint.deviceId, clientEphemeral, clientNonce, serverEphemeral, serverNonce);
            byte[] serverProof = LanCodec.fromBase64Url(challenge.getString("proofSignature"));
            if (!verify(PairingCrypto.parsePublicKey(endpoint.publicKey), serverClaim, serverProof)) {
                throw new GeneralSecurityException("A did not prove the saved identity");
            }
            byte[] clientClaim = LanCodec.buildTranscript("session_client_claim_v1",
                    PairingCrypto.sha256(serverClaim), serverProof);
            wire.send(new JSONObject().put("type", "session_proof")
                    .put("proofSignature", LanCodec.toBase64Url(keyPair.sign(clientClaim))));
            LanFrameValidator.requireExactKeys(expect(wire.receive(), "session_ready"), "type");
            // Handshake reads time out; the session's reader waits as long as the session lasts.
            wire.socket.setSoTimeout(0);
            byte[] shared = PairingCrypto.agreeSecret((PrivateKey) ephemeral.privateKey, serverEphemeral);
            return new LanSecureSession(wire, sessionKey(shared, endpoint.endpointId, endpoint.deviceId,
                    clientNonce, serverNonce), "client", "server");
        } catch (Throwable failure) {
            try {
                wire.close();
            } catch (Throwable closeFailure) {
                failure.addSuppressed(closeFailure);
            }
            throw failure;
        }
    }

    public static byte[] sessionKey(byte[] shared, String endpointId, String deviceId, byte[] clientNonce,
            byte[] serverNonce) throws GeneralSecurityException {
        return PairingCrypto.hkdfExpand(shared,
                PairingCrypto.sha256(LanCodec.buildTranscript("session_salt_v1", clientNonce, serverNonce)),
                LanCodec.buildTranscript("session_key_v1", endpointId, deviceId), 32);
    }

    public static boolean verify(ECPublicKey key, byte[] claim, byte[] signature) throws GeneralSecurityException {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(claim);
        return verifier.verify(signature);
    }

    /** Returns the message if it has this type; a session_rejected becomes its reason. */
    public static JSONObject expect(JSONObject message, String type)
            throws IOException, JSONException, LanAuthRejectedException {
        String actual = message.getString("type");
        if ("session_rejected".equals(actual)) throw new LanAuthRejectedException(message.optString("reason"));
        if (!type.equals(actual)) throw new IOException("Unexpected LAN handshake message " + actual);
        return message;
    }

    @Override
    public void close() {
        closed.set(true);
        try {
            wire.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }

    /**
     * Seals one direction's frames: frame n uses transcript t = session_frame_v1 [direction, n] as
     * HKDF info (key), SHA-256 prefix (nonce) and AAD, like pairing_message_v1 in pairing. Frames
     * must arrive in order: the wire form is {type: "session_frame", sequence, ciphertext}.
     */
    public static final class FrameCipher {
        final byte[] sessionKey;
        final String direction;
        long sequence;

        public FrameCipher(byte[] sessionKey, String direction) {
            this.sessionKey = sessionKey;
            this.direction = direction;
        }

        public JSONObject encrypt(JSONObject frame) throws InvalidAlgorithmParameterException, InvalidKeyException,
                NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
                NoSuchPaddingException, JSONException {
            long number = sequence++;
            byte[] transcript = LanCodec.buildTranscript("session_frame_v1", direction, Long.toString(number));
            byte[] sealed = PairingCrypto.aesGcmCrypt(Cipher.ENCRYPT_MODE, PairingCrypto.hkdfExpand(sessionKey, new byte[0], transcript, 32),
                    Arrays.copyOf(PairingCrypto.sha256(transcript), 12),
                    frame.toString().getBytes(StandardCharsets.UTF_8), transcript);
            return new JSONObject().put("type", "session_frame").put("sequence", number)
                    .put("ciphertext", LanCodec.toBase64Url(sealed));
        }

        public JSONObject decrypt(JSONObject envelope) throws GeneralSecurityException, JSONException {
            LanFrameValidator.requireExactKeys(envelope, "type", "sequence", "ciphertext");
            if (!"session_frame".equals(envelope.getString("type")) || envelope.getLong("sequence") != sequence) {
                throw new GeneralSecurityException("LAN frame is out of order");
            }
            long number = sequence++;
            byte[] transcript = LanCodec.buildTranscript("session_frame_v1", direction, Long.toString(number));
            byte[] plain = PairingCrypto.aesGcmCrypt(Cipher.DECRYPT_MODE, PairingCrypto.hkdfExpand(sessionKey, new byte[0], transcript, 32),
                    Arrays.copyOf(PairingCrypto.sha256(transcript), 12),
                    LanCodec.fromBase64Url(envelope.getString("ciphertext")), transcript);
            return new JSONObject(new String(plain, StandardCharsets.UTF_8));
        }
    }
}

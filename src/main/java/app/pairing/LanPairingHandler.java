/*
 * Scans a pairing QR code and runs a signed, encrypted handshake over a LAN socket. pairFromQrCode
 * validates the QR URI into a PairingOffer and creates a P-256 identity key in the Android
 * keystore. It then tries each listed address through performPairing until one succeeds.
 * performPairing exchanges four JSON frames; each inner payload is sealed by encryptMessage and
 * opened by decryptReply, and verifyMessage checks each reply frame first. The same class also
 * serves unrelated channel, accessibility, event-store and provider roles. Which role an instance
 * plays depends on the constructor used, recorded in kind and delegate.
 */
package app.pairing;

import app.callbacks.ResultForwarder;

import app.channel2.OriginUtils;
import app.channel2.PairingCrypto;

import androidx.core.os.HandlerCompat;

import app.components.PayloadContext;
import app.components.PayloadFactory;

import plugin.bridge.ChannelHandler;
import app.content.SensitivityHandler;

import app.config.ConfigStore;
import app.core.EphemeralKeyPair;
import app.config.LanKeyPair;
import app.core.PluginChannel;
import app.core.RelaySlot;

import javax.inject.Provider;

import app.glue.HandlerAdapter;


import app.keystore.KeyStoreHelper;

import io.flutter.plugin.common.BinaryMessenger;
import app.lan.LanCodec;
import app.lan.LanEndpointInfo;
import app.lan.LanFrameValidator;
import app.lan.LanWireConnection;
import app.lan.PairingOffer;

import io.flutter.plugin.common.StandardMethodCodec;
import app.messaging.IncomingMessageHandler;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodCall;

import app.platformviews.NativeViewCommands;
import app.platformviews.SavedStateStore;
import app.platformviews.ViewCreationRequest;
import app.platformviews.ViewResizeRequest;
import app.input.TouchEvent;


import app.scheduling.EventRescheduler;

import app.storage.EventDatabaseHelper;
import app.storage.EventStore;
import app.storage.RowMappers;

import app.sync.GuardedWork;

import com.google.android.gms.tasks.OnSuccessListener;
import app.tasks.TaskCompletion;

import app.transport.TransportTarget;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import androidx.work.impl.WorkDatabase;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance plays one role, chosen by the constructor that built it. Most interface methods
 * cast delegate to the type their role expects, so calling one on an instance built for another
 * role fails with ClassCastException.
 */
public final class LanPairingHandler implements OnSuccessListener, PayloadFactory, io.flutter.plugin.editing.a_2,
        GuardedWork, Provider, IncomingMessageHandler, MethodChannel.MethodCallHandler {
    public static volatile LanPairingHandler instance;
    /**
     * Chooses the branch in onMethodCall: 22 handles native view commands, 23 handles saved state,
     * and any other value handles content sensitivity. The constructors also branch on it.
     */
    public final int kind;
    /**
     * Holds a different type per role: ConfigStore, RelaySlot, SavedStateStore, ChannelHandler,
     * Handler, HashMap and others. It stays null for constructors that never assign it.
     */
    public Object delegate;

    /**
     * Generic constructor. The caller must pass a delegate whose type matches the methods that
     * will later be called on this instance.
     */
    public LanPairingHandler(final int kind, final Object delegate) {
        this.kind = kind;
        this.delegate = delegate;
    }

    // Key, nonce and additional data of every pairing message all come from the same transcript.
    public static JSONObject decryptReply(final byte[] sessionKey, final String type, final PairingOffer offer,
            final String ciphertext) throws GeneralSecurityException, JSONException {
        // The three arrays receive identical contents (type, endpointId, offerId). The transcript
        // built from them serves three separate purposes below: GCM additional data, HKDF info,
        // and the nonce seed.
        final Object[] nonceParts = new Object[3];
        final Object[] infoParts = new Object[3];
        final Object[] aadParts = new Object[3];
        aadParts[0] = type;
        final String endpointId = offer.endpointId;
        aadParts[1] = endpointId;
        final String offerId = offer.offerId;
        aadParts[2] = offerId;
        infoParts[0] = type;
        infoParts[1] = endpointId;
        infoParts[2] = offerId;
        final byte[] aad = LanCodec.buildTranscript("pairing_message_v1", aadParts);
        nonceParts[0] = type;
        nonceParts[1] = endpointId;
        nonceParts[2] = offerId;
        final byte[] info = LanCodec.buildTranscript("pairing_message_v1", infoParts);
        // The per-message key is an HKDF expansion of the session key, with an empty salt and the
        // transcript as info, giving 32 bytes. Because the type is part of the info, the hello and
        // finish messages are sealed under different keys.
        final byte[] messageKey = PairingCrypto.hkdfExpand(sessionKey, new byte[0], info, 32);
        // The 12-byte GCM nonce is the first 12 of the 32 SHA-256 bytes of the transcript. It is
        // deterministic, so a key and nonce pair repeats only if the same type is sealed twice
        // under one session key.
        final byte[] nonce = Arrays.copyOf(PairingCrypto.sha256(LanCodec.buildTranscript("pairing_message_v1", nonceParts)), 12);
        final byte[] sealed = LanCodec.fromBase64Url(ciphertext);
        // A GCM ciphertext always ends in its 16-byte tag, so anything shorter cannot be valid.
        // For example, an empty ciphertext decodes to 0 bytes and is rejected here, before any
        // cipher is created.
        if (sealed.length < 16) {
            throw new GeneralSecurityException("GCM tag is missing");
        }
        // The aad binds type, endpoint and offer. A frame whose ciphertext was sealed for another
        // type or offer fails tag verification and throws a GeneralSecurityException instead of
        // returning plaintext.
        final byte[] plaintext = PairingCrypto.aesGcmCrypt(Cipher.DECRYPT_MODE, messageKey, nonce, sealed, aad);
        // The decrypted bytes must form a JSON object; otherwise a JSONException is thrown.
        return new JSONObject(new String(plaintext, StandardCharsets.UTF_8));
    }

    /**
     * Checks the outer frame before its ciphertext is decrypted; anObject is the expected type. A
     * frame carrying any key beyond the five listed fails requireExactKeys. A protocol that is not
     * the integer 1, or an endpoint or offer that differs from the QR offer, fails with
     * GeneralSecurityException.
     */
    public static void verifyMessage(final JSONObject jsonObject, final String anObject, final PairingOffer pairingOffer)
            throws GeneralSecurityException, JSONException {
        if (!"handshake_failure".equals(jsonObject.optString("type"))) {
            LanFrameValidator.requireExactKeys(jsonObject, "type", "protocol", "endpointId", "offerId", "ciphertext");
            if (!anObject.equals(jsonObject.getString("type")) || jsonObject.getInt("protocol") != 1 || !pairingOffer.endpointId.equals(jsonObject.getString("endpointId")) || !pairingOffer.offerId.equals(jsonObject.getString("offerId"))) {
                throw new GeneralSecurityException("A pairing message does not match its offer");
            }
            return;
        }
        // A failure frame from the peer becomes an IllegalStateException carrying its code field;
        // optString yields an empty string when no code is present. This type differs from the
        // GeneralSecurityException used for mismatches.
        throw new IllegalStateException("A \u62d2\u7edd\u914d\u5bf9\uff1a" + jsonObject.optString("code"));
    }

    /**
     * Mirrors decryptReply step for step: same transcript label, same parts, same key and nonce
     * derivation. Any change to the derivation must be made in both methods, or the two sides stop
     * agreeing.
     */
    public static String encryptMessage(final byte[] sessionKey, final String type, final PairingOffer offer,
            final JSONObject jsonObject) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final Object[] nonceParts = new Object[3];
        final Object[] infoParts = new Object[3];
        final Object[] aadParts = new Object[3];
        aadParts[0] = type;
        final String endpointId = offer.endpointId;
        aadParts[1] = endpointId;
        final String offerId = offer.offerId;
        aadParts[2] = offerId;
        infoParts[0] = type;
        infoParts[1] = endpointId;
        infoParts[2] = offerId;
        final byte[] aad = LanCodec.buildTranscript("pairing_message_v1", aadParts);
        nonceParts[0] = type;
        nonceParts[1] = endpointId;
        nonceParts[2] = offerId;
        final byte[] info = LanCodec.buildTranscript("pairing_message_v1", infoParts);
        final byte[] messageKey = PairingCrypto.hkdfExpand(sessionKey, new byte[0], info, 32);
        final byte[] nonce = Arrays.copyOf(PairingCrypto.sha256(LanCodec.buildTranscript("pairing_message_v1", nonceParts)), 12);
        // The payload is the JSON text encoded as UTF-8.
        final byte[] plaintext = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
        final byte[] sealed = PairingCrypto.aesGcmCrypt(Cipher.ENCRYPT_MODE, messageKey, nonce, plaintext, aad);
        // The sealed bytes are ciphertext followed by the 16-byte tag that decryptReply checks
        // for. They are sent as base64url text inside the JSON frame.
        return LanCodec.toBase64Url(sealed);
    }

    @Override
    public final Object getPayload(final PayloadContext context) {
        return this.delegate;
    }

    @Override
    public final void handleAccessibilityMessage(final Object rawMessage, final RelaySlot relaySlot) {
        final PluginChannel channel = (PluginChannel) this.delegate;
        // With no message handler attached, the message is acknowledged without being read.
        if (channel.messageHandler == null) {
            relaySlot.reply(null);
            return;
        }
        final HashMap hashMap = (HashMap) rawMessage;
        final String type = (String) hashMap.get("type");
        final HashMap data = (HashMap) hashMap.get("data");
        // The message must contain a type: a string switch on null throws NullPointerException
        // before any reply is sent.
        switch (type) {
            case "tooltip": {
                final String message = (String) data.get("message");
                if (message != null) {
                    final io.flutter.view.h_2 bridge = (io.flutter.view.h_2) ((io.flutter.view.b_2) channel.messageHandler).a;
                    // On API 28 and above a tooltip message is acknowledged but produces no event.
                    if (Build.VERSION.SDK_INT >= 28) {
                        break;
                    }
                    final AccessibilityEvent event = bridge.e(0, 32);
                    event.getText().add(message);
                    bridge.i(event);
                }
                break;
            }
            case "announce": {
                final String message = (String) data.get("message");
                if (message != null) {
                    final io.flutter.view.b_2 handler = (io.flutter.view.b_2) channel.messageHandler;
                    // From API 36 the announcement still happens; only a warning is logged first.
                    if (Build.VERSION.SDK_INT >= 36) {
                        Log.w("AccessibilityBridge", "Using AnnounceSemanticsEvent for accessibility is deprecated on Android. Migrate to using semantic properties for a more robust and accessible user experience.\nFlutter: If you are unsure why you are seeing this bug, it might be because you are using a widget that calls this method. See https://github.com/flutter/flutter/issues/165510 for more details.\nAndroid documentation: https://developer.android.com/reference/android/view/View#announceForAccessibility(java.lang.CharSequence)");
                    }
                    ((io.flutter.view.h_2) handler.a).a.announceForAccessibility(message);
                }
                break;
            }
            case "tap": {
                // Tap, focus and long-press read nodeId from the top-level message, not from data,
                // and differ only in the second argument passed to h.
                final Integer nodeId = (Integer) hashMap.get("nodeId");
                if (nodeId != null) {
                    final io.flutter.view.b_2 handler = (io.flutter.view.b_2) channel.messageHandler;
                    final int id = nodeId;
                    ((io.flutter.view.h_2) handler.a).h(id, 1);
                }
                break;
            }
            case "focus": {
                final Integer nodeId = (Integer) hashMap.get("nodeId");
                if (nodeId != null) {
                    final io.flutter.view.b_2 handler = (io.flutter.view.b_2) channel.messageHandler;
                    final int id = nodeId;
                    ((io.flutter.view.h_2) handler.a).h(id, 8);
                }
                break;
            }
            case "longPress": {
                final Integer nodeId = (Integer) hashMap.get("nodeId");
                if (nodeId != null) {
                    final io.flutter.view.b_2 handler = (io.flutter.view.b_2) channel.messageHandler;
                    final int id = nodeId;
                    ((io.flutter.view.h_2) handler.a).h(id, 2);
                }
                break;
            }
            default: {
                break;
            }
        }
        relaySlot.reply(null);
    }

    @Override
    public final Object flushPendingEvents() {
        final EventRescheduler rescheduler = (EventRescheduler) this.delegate;
        final SQLiteDatabase sqLiteDatabase = ((EventStore) rescheduler.eventStore).getDatabase();
        sqLiteDatabase.beginTransaction();
        Iterable contexts;
        try {
            // Joining events to transport_contexts keeps only contexts that own at least one
            // event. DISTINCT collapses repeats, so a context with three events is scheduled once.
            contexts = (List) EventStore.withCursor(sqLiteDatabase.rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", new String[0]), RowMappers.TRANSPORT_CONTEXTS);
            sqLiteDatabase.setTransactionSuccessful();
        }
        finally {
            // endTransaction runs in finally, so a failing row mapper still closes the
            // transaction. In that case the exception propagates and nothing is scheduled.
            sqLiteDatabase.endTransaction();
        }
        // Each context is scheduled with arguments 1 and false. The method always returns null.
        for (final TransportTarget target : (Iterable<TransportTarget>) contexts) {
            rescheduler.scheduler.schedule(target, 1, false);
        }
        return null;
    }

    @Override
    public final void onSuccess(final Object o) {
        ((TaskCompletion) ((HandlerAdapter) this.delegate).target).owner.finish();
    }

    public void pairFromQrCode(final String qrText, final String displayName, final String originHint) {
        // Requires delegate to be a ConfigStore. Pairing is refused while any endpoint is stored,
        // so replacing a paired device needs that record removed first.
        try {
            final ConfigStore store = (ConfigStore) this.delegate;
            if (store.loadEndpoint() != null) {
                throw new IllegalStateException("\u5df2\u6709\u914d\u5bf9\u8bbe\u5907\uff0c\u8bf7\u5148\u660e\u786e\u66f4\u6362 A");
            }
            // The clock is read once before parsing, and the expiry check below compares against
            // this value.
            final long currentTimeMillis = System.currentTimeMillis();
            // The limit counts UTF-8 bytes, not characters. A 2049-character ASCII string is
            // rejected, and a null input is rejected with the same message.
            if (qrText == null || qrText.getBytes(StandardCharsets.UTF_8).length > 2048) {
                throw new IllegalArgumentException("LAN pairing QR exceeds 2048 bytes");
            }
            Exception lastFailure;
            PairingOffer pairingOffer;
            try {
                final URI uri = new URI(qrText);
                // The URI must use the expected scheme and host, with an empty or "/" path, and no
                // user info, explicit port or fragment. Only the query carries data.
                if (!"rensania".equals(uri.getScheme()) || !"pair".equals(uri.getHost())
                        || uri.getRawPath() != null && !uri.getRawPath().isEmpty() && !"/".equals(uri.getRawPath())
                        || uri.getRawUserInfo() != null || uri.getPort() != -1 || uri.getRawFragment() != null) {
                    throw new IllegalArgumentException("LAN pairing QR URI is invalid");
                }
                final HashMap query = PairingOffer.parseQuery(uri.getRawQuery());
                // containsAll only demands the required fields; extra query keys are accepted and
                // ignored.
                if (!query.keySet().containsAll(PairingOffer.REQUIRED_FIELDS)) {
                    throw new IllegalArgumentException("LAN pairing QR is missing fields");
                }
                if (!"1".equals(query.get("v"))) {
                    throw new IllegalArgumentException("Unsupported LAN pairing version");
                }
                final String endpointId = PairingOffer.requireId((String) query.get("endpoint"), "Endpoint ID");
                final String offerId = PairingOffer.requireId((String) query.get("offer"), "offer ID");
                // Lengths are enforced at decode time: 32 bytes of secret, and 65 bytes of pairing
                // key, which is 1 prefix byte plus a 32-byte X and a 32-byte Y.
                final byte[] secret = LanCodec.decodeExact((String) query.get("secret"), 32);
                final byte[] pairingKey = LanCodec.decodeExact((String) query.get("pairKey"), 65);
                // A leading 4 marks the uncompressed SEC1 point encoding that the 65-byte length
                // assumes.
                if (pairingKey[0] != 4) {
                    throw new IllegalArgumentException("Pairing key is not uncompressed P-256");
                }
                // The fingerprint is 32 bytes, the SHA-256 length, so it can be compared directly
                // with the digest computed in performPairing.
                final byte[] identityFingerprint = LanCodec.decodeExact((String) query.get("aKeyFingerprint"), 32);
                final int port = PairingOffer.parsePort((String) query.get("port"));
                final ArrayList addresses = PairingOffer.parseAddresses((String) query.get("addresses"));
                // An expiry equal to the captured time already counts as expired, because the test
                // is less than or equal.
                if (PairingOffer.parseExpiry((String) query.get("expires")) <= currentTimeMillis) {
                    throw new IllegalArgumentException("LAN pairing QR has expired");
                }
                final boolean hasGateway = query.containsKey("gateway");
                // lastFailure later records the most recent address that failed. It stays null if
                // the address list is empty.
                lastFailure = null;
                final String gateway = hasGateway ? PairingOffer.parseGateway((String) query.get("gateway")) : null;
                pairingOffer = new PairingOffer(endpointId, offerId, secret, pairingKey, identityFingerprint, port, addresses, gateway);
            }
            catch (final IllegalArgumentException e) {
                // IllegalArgumentException messages from the checks above reach the caller
                // unchanged. Any other parse failure, such as a URI syntax error, is wrapped with
                // a generic message.
                throw e;
            }
            catch (final Exception e) {
                throw new IllegalArgumentException("LAN pairing QR is invalid", e);
            }
            // A gateway taken from the QR code wins. Otherwise the caller's hint is used only
            // after requireHttpsOrigin validates it, and with neither the origin stays null.
            String origin = pairingOffer.gateway;
            if (origin == null) {
                if (originHint == null) {
                    origin = null;
                }
                else {
                    origin = OriginUtils.requireHttpsOrigin(originHint);
                }
            }
            // Each call draws a new random device id, so the alias is new and the containsAlias
            // branch normally generates a fresh key pair.
            final String deviceId = UUID.randomUUID().toString();
            final String alias = KeyStoreHelper.aliasFor(deviceId);
            KeyStore keyStore = KeyStoreHelper.loadKeyStore();
            if (!keyStore.containsAlias(alias)) {
                final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
                keyPairGenerator.initialize(new KeyGenParameterSpec.Builder(alias, 12)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests("SHA-256")
                        .setUserAuthenticationRequired(false).build());
                keyPairGenerator.generateKeyPair();
                // The keystore is loaded again after generation, so loadKeyPair reads from an
                // instance created after the entry exists.
                keyStore = KeyStoreHelper.loadKeyStore();
            }
            final LanKeyPair keyPair = KeyStoreHelper.loadKeyPair(keyStore, alias);
            // Addresses are tried in QR order, and the first successful handshake ends the method.
            // A failure before the endpoint is saved moves on to the next address.
            for (final String address : (List<String>) pairingOffer.addresses) {
                try {
                    this.performPairing(pairingOffer, address, displayName, deviceId, keyPair, origin);
                    return;
                }
                catch (final Exception e) {
                    lastFailure = e;
                    // Once this device has been stored, the failure is final and no other address is tried.
                    final LanEndpointInfo saved = store.loadEndpoint();
                    if (saved != null && deviceId.equals(saved.deviceId)) {
                        throw lastFailure;
                    }
                }
            }
            // Reached only when no address paired and no device record was kept. The generated key
            // is deleted so unused identities do not accumulate. The path at the existing comment
            // above throws first and keeps the key its stored record needs.
            final KeyStore cleanupStore = KeyStoreHelper.loadKeyStore();
            final String cleanupAlias = KeyStoreHelper.aliasFor(deviceId);
            if (cleanupStore.containsAlias(cleanupAlias)) {
                cleanupStore.deleteEntry(cleanupAlias);
            }
            // Only the last address's failure is reported. An empty address list reaches the final
            // IllegalStateException instead.
            if (lastFailure != null) {
                throw lastFailure;
            }
            throw new IllegalStateException("\u914d\u5bf9\u7801\u4e2d\u6ca1\u6709\u53ef\u8fde\u63a5\u7684\u5c40\u57df\u7f51\u5730\u5740");
        }
        catch (final Throwable thrown) {
            // The method declares no checked exceptions; sneakyThrow lets keystore, I/O and JSON
            // exceptions reach the caller unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    public LanEndpointInfo performPairing(final PairingOffer offer, final String host, final String displayName,
            final String deviceId, final LanKeyPair keyPair, final String gateway) throws IOException,
            GeneralSecurityException, JSONException {
        try {
            final LanWireConnection connection = LanWireConnection.connect(offer.port, host, 10000);
            final LanEndpointInfo activated;
            try {
                final Object[] clientClaimParts = new Object[7];
                // A fresh ephemeral key is made for each attempt, so every address gets its own
                // shared secret and session key.
                final EphemeralKeyPair ephemeral = PairingCrypto.generateEphemeralKeyPair();
                final byte[] clientNonce = new byte[32];
                new SecureRandom().nextBytes(clientNonce);
                final byte[] sharedSecret = PairingCrypto.agreeSecret((PrivateKey) ephemeral.privateKey, offer.pairingKey);
                final Object[] saltParts = new Object[3];
                saltParts[0] = offer.secret;
                saltParts[1] = offer.endpointId;
                saltParts[2] = offer.offerId;
                // The session key is HKDF over the ECDH secret. The salt is the SHA-256 of a
                // transcript containing the QR secret, endpoint and offer, and the info is a
                // transcript of endpoint and offer. Both sides therefore need the QR secret as
                // well as the ECDH result to reach the same 32-byte key.
                final byte[] sessionKey = PairingCrypto.hkdfExpand(sharedSecret,
                        PairingCrypto.sha256(LanCodec.buildTranscript("pairing_salt_v1", saltParts)),
                        LanCodec.buildTranscript("pairing_key_v1", offer.endpointId, offer.offerId), 32);
                // The client claim binds offer, device id, display name, ephemeral key, identity
                // key and nonce. The identity key signs it, and its hash is chained into the
                // server claim below.
                clientClaimParts[0] = offer.endpointId;
                clientClaimParts[1] = offer.offerId;
                clientClaimParts[2] = deviceId;
                clientClaimParts[3] = displayName;
                clientClaimParts[4] = (byte[]) ephemeral.publicKey;
                clientClaimParts[5] = keyPair.publicKeySpki;
                clientClaimParts[6] = clientNonce;
                final byte[] clientClaim = LanCodec.buildTranscript("pair_client_claim_v1", clientClaimParts);
                final JSONObject clientHello = new JSONObject().put("deviceId", deviceId).put("displayName", displayName)
                        .put("identityPublicKeySpki", LanCodec.toBase64Url(keyPair.publicKeySpki))
                        .put("clientNonce", LanCodec.encodeWithAlphabet(clientNonce, LanCodec.base64UrlAlphabet, false))
                        .put("proofSignature", LanCodec.toBase64Url(keyPair.sign(clientClaim)));
                // The ephemeral public key travels outside the ciphertext because the peer needs
                // it to derive the session key before it can decrypt anything.
                connection.send(new JSONObject().put("type", "pair_client_hello").put("protocol", 1)
                        .put("endpointId", offer.endpointId).put("offerId", offer.offerId)
                        .put("clientEphemeralPublicKey", LanCodec.toBase64Url((byte[]) ephemeral.publicKey))
                        .put("ciphertext", encryptMessage(sessionKey, "pair_client_hello", offer, clientHello)));
                // Every reply goes through the same three steps: verify the outer frame, decrypt,
                // then demand the exact inner keys.
                final JSONObject serverHelloFrame = connection.receive();
                verifyMessage(serverHelloFrame, "pair_server_hello", offer);
                final JSONObject serverHello = decryptReply(sessionKey, "pair_server_hello", offer, serverHelloFrame.getString("ciphertext"));
                LanFrameValidator.requireExactKeys(serverHello, "deviceId", "identityPublicKeySpki", "serverNonce", "proofSignature");
                if (!deviceId.equals(serverHello.getString("deviceId"))) {
                    throw new GeneralSecurityException("A returned another device identity");
                }
                // The fingerprint hashes the parsed key's re-encoded form rather than the raw
                // received bytes. It must equal the fingerprint from the QR code, which ties the
                // peer to the scanned code.
                final byte[] identityKey = LanCodec.fromBase64Url(serverHello.getString("identityPublicKeySpki"));
                final ECPublicKey serverKey = PairingCrypto.parsePublicKey(identityKey);
                final byte[] identityFingerprint = PairingCrypto.sha256(PairingCrypto.parsePublicKey(identityKey).getEncoded());
                if (!MessageDigest.isEqual(offer.identityFingerprint, identityFingerprint)) {
                    throw new GeneralSecurityException("A identity does not match the QR code");
                }
                // The server claim starts with the hash of the client claim. The server's
                // signature therefore covers what this device sent as well as its own nonce.
                final Object[] serverClaimParts = new Object[4];
                final byte[] serverNonce = LanCodec.decodeExact(serverHello.getString("serverNonce"), 32);
                serverClaimParts[0] = PairingCrypto.sha256(clientClaim);
                serverClaimParts[1] = deviceId;
                serverClaimParts[2] = identityKey;
                serverClaimParts[3] = serverNonce;
                final byte[] serverClaim = LanCodec.buildTranscript("pair_server_claim_v1", serverClaimParts);
                final byte[] serverProof = LanCodec.fromBase64Url(serverHello.getString("proofSignature"));
                final Signature verifier = Signature.getInstance("SHA256withECDSA");
                verifier.initVerify(serverKey);
                verifier.update(serverClaim);
                if (!verifier.verify(serverProof)) {
                    throw new GeneralSecurityException("A pairing proof is invalid");
                }
                // The pending record uses state 1. It is saved before the finish exchange, so a
                // failure after this point leaves a stored record with this device id, which makes
                // pairFromQrCode stop trying other addresses.
                final String endpointId = offer.endpointId;
                final int port = offer.port;
                final List addresses = offer.addresses;
                final Locale locale = Locale.ROOT;
                // pairedAt is UTC time with millisecond precision in ISO-8601 form, built with a
                // root locale so digits do not vary by device locale.
                final DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", locale);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                final String pairedAt = format.format(new Date());
                final LanEndpointInfo pending = new LanEndpointInfo(1, endpointId, deviceId, displayName, identityKey,
                        identityFingerprint, port, addresses, gateway, pairedAt);
                final ConfigStore store = (ConfigStore) this.delegate;
                synchronized (store) {
                    store.saveEndpoint(pending);
                }
                // The client finish signs the server claim's hash together with the server's
                // signature, confirming this device saw that exact proof.
                final byte[] clientFinish = LanCodec.buildTranscript("pair_client_finish_v1", PairingCrypto.sha256(serverClaim), serverProof);
                final byte[] clientFinishProof = keyPair.sign(clientFinish);
                connection.send(new JSONObject().put("type", "pair_client_finish").put("protocol", 1)
                        .put("endpointId", offer.endpointId).put("offerId", offer.offerId)
                        .put("ciphertext",
                        encryptMessage(sessionKey, "pair_client_finish", offer,
                        new JSONObject().put("deviceId", deviceId).put("proofSignature", LanCodec.toBase64Url(clientFinishProof)))));
                // The server finish is handled like the server hello. Its signed claim covers the
                // client finish hash, the client's finish signature and the activatedAt string.
                final JSONObject serverFinishFrame = connection.receive();
                verifyMessage(serverFinishFrame, "pair_server_finish", offer);
                final JSONObject serverFinish = decryptReply(sessionKey, "pair_server_finish", offer, serverFinishFrame.getString("ciphertext"));
                LanFrameValidator.requireExactKeys(serverFinish, "deviceId", "activatedAt", "proofSignature");
                if (!deviceId.equals(serverFinish.getString("deviceId"))) {
                    throw new GeneralSecurityException("A activated another device");
                }
                final Object[] serverFinishParts = new Object[3];
                final String activatedAt = serverFinish.getString("activatedAt");
                serverFinishParts[0] = PairingCrypto.sha256(clientFinish);
                serverFinishParts[1] = clientFinishProof;
                serverFinishParts[2] = activatedAt;
                final byte[] serverFinishClaim = LanCodec.buildTranscript("pair_server_finish_v1", serverFinishParts);
                final byte[] serverFinishProof = LanCodec.fromBase64Url(serverFinish.getString("proofSignature"));
                final Signature finishVerifier = Signature.getInstance("SHA256withECDSA");
                finishVerifier.initVerify(serverKey);
                finishVerifier.update(serverFinishClaim);
                if (!finishVerifier.verify(serverFinishProof)) {
                    throw new GeneralSecurityException("A activation proof is invalid");
                }
                // The activated record uses state 2 and copies every other field from the pending
                // record. Saving it replaces the pending one.
                activated = new LanEndpointInfo(2, endpointId, deviceId, displayName, pending.publicKey,
                        pending.fingerprint, pending.port, pending.routes, pending.gatewayOrigin, pending.pairedAt);
                ((ConfigStore) this.delegate).saveEndpoint(activated);
            }
            catch (final Throwable failure) {
                // On any failure the connection is closed before rethrowing. A close error is
                // attached as suppressed, so the handshake error stays the primary exception.
                try {
                    connection.close();
                }
                catch (final Throwable closeFailure) {
                    failure.addSuppressed(closeFailure);
                }
                throw failure;
            }
            // Success closes the connection only after the activated record is stored.
            connection.close();
            return activated;
        }
        catch (final Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final Object get() {
        final Context context = (Context) ((Provider) this.delegate).get();
        return new EventDatabaseHelper(4, context, "com.google.android.datatransport.events");
    }

    @Override
    public final void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
        // The branch follows kind, not the channel the call arrived on.
        switch (this.kind) {
            case 22: {
                final RelaySlot relaySlot = (RelaySlot) this.delegate;
                // While the relay slot has no target, the call is dropped without any reply on
                // result.
                if (relaySlot.target != null) {
                    final String method = call.method;
                    final Object arguments = call.arguments;
                    switch (method) {
                        case "create": {
                            final Map map = (Map) arguments;
                            // hybrid and hybridFallback count as true only when the key is present
                            // and its value is true. A missing params key gives a null buffer.
                            final boolean hybrid = map.containsKey("hybrid") && ((Boolean) map.get("hybrid")).booleanValue();
                            ByteBuffer params;
                            if (map.containsKey("params")) {
                                params = ByteBuffer.wrap((byte[]) map.get("params"));
                            }
                            else {
                                params = null;
                            }
                            try {
                                // Hybrid creation passes no geometry: all four position and size
                                // values are 0.0, with mode 3.
                                if (hybrid) {
                                    final int id = (Integer) map.get("id");
                                    final String viewType = (String) map.get("viewType");
                                    final int direction = (Integer) map.get("direction");
                                    final ViewCreationRequest request = new ViewCreationRequest(id, viewType, 0.0, 0.0, 0.0,
                                            0.0, direction, 3, params);
                                    ((NativeViewCommands) relaySlot.target).createHybridView(request);
                                    result.success(null);
                                    break;
                                }
                                final boolean hybridFallback = map.containsKey("hybridFallback") && (Boolean) map.get("hybridFallback");
                                final int id = (Integer) map.get("id");
                                final String viewType = (String) map.get("viewType");
                                // Top and left default to 0.0. Width, height, id and direction are
                                // required, and a missing one fails when unboxed.
                                final double top = map.containsKey("top") ? ((Double) map.get("top")).doubleValue() : 0.0;
                                final double left = map.containsKey("left") ? ((Double) map.get("left")).doubleValue() : 0.0;
                                final double width = (Double) map.get("width");
                                final double height = (Double) map.get("height");
                                final int direction = (Integer) map.get("direction");
                                final ViewCreationRequest request = new ViewCreationRequest(id, viewType, top, left, width,
                                        height, direction, hybridFallback ? 2 : 1, params);
                                final long textureId = ((NativeViewCommands) relaySlot.target).createView(request);
                                // -2 means the view fell back to hybrid mode.
                                if (textureId == -2L) {
                                    // An unrequested fallback raises AssertionError, which the
                                    // IllegalStateException handler does not catch, so it
                                    // propagates out of onMethodCall.
                                    if (!hybridFallback) {
                                        throw new AssertionError("Platform view attempted to fall back to hybrid mode when not requested.");
                                    }
                                    // After a requested fallback the reply is null rather than a
                                    // texture id, which tells the caller that no texture was
                                    // created.
                                    result.success(null);
                                    break;
                                }
                                result.success(textureId);
                                break;
                            }
                            catch (final IllegalStateException e) {
                                result.error("error", Log.getStackTraceString(e), null);
                                break;
                            }
                        }
                        case "offset": {
                            final Map map = (Map) arguments;
                            try {
                                ((NativeViewCommands) relaySlot.target)
                                        .offsetView((Integer) map.get("id"), (Double) map.get("top"),
                                        (Double) map.get("left"));
                                result.success(null);
                                break;
                            }
                            catch (final IllegalStateException e) {
                                result.error("error", Log.getStackTraceString(e), null);
                                break;
                            }
                        }
                        case "resize": {
                            final Map map = (Map) arguments;
                            final ViewResizeRequest request = new ViewResizeRequest((Integer) map.get("id"),
                                    (Double) map.get("width"), (Double) map.get("height"));
                            try {
                                ((NativeViewCommands) relaySlot.target).resizeView(request, new ResultForwarder(15, result));
                                break;
                            }
                            catch (final IllegalStateException e) {
                                result.error("error", Log.getStackTraceString(e), null);
                                break;
                            }
                        }
                        case "clearFocus": {
                            // For clearFocus the arguments value is the bare view id, not a map.
                            final int id = (Integer) arguments;
                            try {
                                ((NativeViewCommands) relaySlot.target).clearViewFocus(id);
                                result.success(null);
                                break;
                            }
                            catch (final IllegalStateException e) {
                                result.error("error", Log.getStackTraceString(e), null);
                                break;
                            }
                        }
                        case "synchronizeToNativeViewHierarchy": {
                            final boolean synchronize = (Boolean) arguments;
                            try {
                                ((NativeViewCommands) relaySlot.target).synchronizeToNativeViewHierarchy(synchronize);
                                result.success(null);
                                break;
                            }
                            catch (final IllegalStateException e) {
                                result.error("error", Log.getStackTraceString(e), null);
                                break;
                            }
                        }
                        case "touch": {
                            // Touch data is a positional list of 16 entries. Entries 9 and 10 are
                            // doubles narrowed to float, and entry 15 may be any Number and is
                            // read as long.
                            final List list = (List) arguments;
                            final TouchEvent touch = new TouchEvent((Integer) list.get(0), (Number) list.get(1),
                                    (Number) list.get(2), (Integer) list.get(3), (Integer) list.get(4),
                                    list.get(5), list.get(6), (Integer) list.get(7), (Integer) list.get(8),
                                    (float) ((Double) list.get(9)).doubleValue(),
                                    (float) ((Double) list.get(10)).doubleValue(), (Integer) list.get(11),
                                    (Integer) list.get(12), (Integer) list.get(13), (Integer) list.get(14),
                                    ((Number) list.get(15)).longValue());
                            try {
                                ((NativeViewCommands) relaySlot.target).dispatchTouch(touch);
                                result.success(null);
                                break;
                            }
                            catch (final IllegalStateException e) {
                                result.error("error", Log.getStackTraceString(e), null);
                                break;
                            }
                        }
                        case "setDirection": {
                            final Map map = (Map) arguments;
                            final int id = (Integer) map.get("id");
                            final int direction = (Integer) map.get("direction");
                            try {
                                ((NativeViewCommands) relaySlot.target).setViewDirection(id, direction);
                                result.success(null);
                                break;
                            }
                            catch (final IllegalStateException e) {
                                result.error("error", Log.getStackTraceString(e), null);
                                break;
                            }
                        }
                        case "dispose": {
                            // For dispose the id sits inside a map, unlike clearFocus.
                            final int id = (Integer) ((Map) arguments).get("id");
                            try {
                                ((NativeViewCommands) relaySlot.target).disposeView(id);
                                result.success(null);
                                break;
                            }
                            catch (final IllegalStateException e) {
                                result.error("error", Log.getStackTraceString(e), null);
                                break;
                            }
                        }
                        default:
                            result.notImplemented();
                            break;
                    }
                }
                return;
            }
            case 23: {
                // delegate must be a SavedStateStore. put replaces the stored bytes, and get marks
                // the data as requested.
                final SavedStateStore state = (SavedStateStore) this.delegate;
                final String method = call.method;
                final Object arguments = call.arguments;
                if (!method.equals("get")) {
                    if (!method.equals("put")) {
                        result.notImplemented();
                    }
                    else {
                        state.data = (byte[]) arguments;
                        result.success(null);
                    }
                }
                else {
                    state.requested = true;
                    // A get that arrives before data while waitForData is set is parked in
                    // pendingResult instead of answered. Only one is kept, so a second early get
                    // replaces the first.
                    if (!state.dataReceived && state.waitForData) {
                        state.pendingResult = result;
                    }
                    else {
                        // In every other case, including no data at all, packageData builds the
                        // reply immediately.
                        result.success(SavedStateStore.packageData(state.data));
                    }
                }
                return;
            }
            default: {
                final ChannelHandler channel = (ChannelHandler) this.delegate;
                if (channel.target != null) {
                    final String method = call.method;
                    switch (method) {
                        case "SensitiveContent.getContentSensitivity":
                            try {
                                final int sensitivity = ((SensitivityHandler) channel.target).getContentSensitivity();
                                // Maps the handler's value to a reply code: 0, 1 and 2 pass
                                // through unchanged, and any other value becomes 3. For example, 5
                                // is reported as 3.
                                int code = 3;
                                if (sensitivity != 0) {
                                    if (sensitivity != 1) {
                                        if (sensitivity == 2) {
                                            code = 2;
                                        }
                                    }
                                    else {
                                        code = 1;
                                    }
                                }
                                else {
                                    code = 0;
                                }
                                result.success(code);
                                break;
                            }
                            catch (final IllegalStateException | IllegalArgumentException ex) {
                                result.error("error", ex.getMessage(), null);
                                break;
                            }
                        case "SensitiveContent.setContentSensitivity": {
                            final int requested = (Integer) call.arguments;
                            try {
                                ((SensitivityHandler) channel.target).setContentSensitivity(ChannelHandler.checkSensitivityIndex(channel, requested));
                                result.success(null);
                                break;
                            }
                            catch (final IllegalStateException | IllegalArgumentException ex) {
                                result.error("error", ex.getMessage(), null);
                                break;
                            }
                        }
                        case "SensitiveContent.isSupported": {
                            // Support is reported purely by platform level: true from API 35.
                            result.success(Build.VERSION.SDK_INT >= 35);
                            break;
                        }
                        default:
                            result.notImplemented();
                            break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Builds the pairing role: kind 10 with the store as delegate, which is the type
     * pairFromQrCode and performPairing cast to. The key store helper argument is not kept.
     */
    public LanPairingHandler(final KeyStoreHelper keyStoreHelper, final ConfigStore store) {
        this.kind = 10;
        this.delegate = store;
    }

    /**
     * Registers this instance on a channel through a HandlerAdapter: kind 25 uses the spellcheck
     * channel with adapter 23, and any other kind uses the mouse cursor channel with adapter 19.
     * delegate stays null.
     */
    public LanPairingHandler(final BinaryMessenger messenger, final int kind) {
        this.kind = kind;
        switch (kind) {
            case 25: {
                final HandlerAdapter adapter = new HandlerAdapter(23, this);
                new PluginChannel(messenger, "flutter/spellcheck", StandardMethodCodec.INSTANCE, 20).setHandler(adapter);
                return;
            }
            default: {
                final HandlerAdapter adapter = new HandlerAdapter(19, this);
                new PluginChannel(messenger, "flutter/mousecursor", StandardMethodCodec.INSTANCE, 20).setHandler(adapter);
                return;
            }
        }
    }

    public LanPairingHandler(final WorkDatabase workDatabase) {
        // Kind 9 keeps the work database as delegate.
        this.kind = 9;
        this.delegate = workDatabase;
    }

    public LanPairingHandler(final int kind) {
        this.kind = kind;
        // Kind 3 leaves delegate null, kind 5 stores a main-looper async Handler, and every other
        // kind gets an empty HashMap.
        switch (kind) {
            case 3:
                return;
            case 5: {
                final Looper mainLooper = Looper.getMainLooper();
                Handler handler;
                if (Build.VERSION.SDK_INT >= 28) {
                    handler = HandlerCompat.createAsync(mainLooper);
                }
                else {
                    // Below API 28 the (Looper, Callback, boolean) constructor is invoked reflectively.
                    try {
                        final Class[] parameterTypes = {Looper.class, Handler.Callback.class, boolean.class};
                        handler = Handler.class.getDeclaredConstructor(parameterTypes)
                                .newInstance(mainLooper, null, Boolean.TRUE);
                    }
                    catch (final IllegalAccessException | InstantiationException | NoSuchMethodException e) {
                        // If the reflective call cannot be made, a plain main-looper Handler is
                        // used instead.
                        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e);
                        handler = new Handler(mainLooper);
                    }
                    catch (final InvocationTargetException e) {
                        // Errors thrown by the constructor itself are unwrapped: runtime
                        // exceptions and errors are rethrown as they are, and checked causes are
                        // wrapped in RuntimeException.
                        final Throwable cause = e.getCause();
                        if (cause instanceof RuntimeException) {
                            throw (RuntimeException) cause;
                        }
                        if (cause instanceof Error) {
                            throw (Error) cause;
                        }
                        throw new RuntimeException(cause);
                    }
                }
                this.delegate = handler;
                return;
            }
            default:
                this.delegate = new HashMap<>();
                return;
        }
    }

    public LanPairingHandler(final BinaryMessenger messenger) {
        // Kind 20 creates a relay slot aimed at this instance with an empty values map, and
        // installs it on the keyboard channel. delegate stays null.
        this.kind = 20;
        final RelaySlot relaySlot = new RelaySlot();
        relaySlot.target = this;
        relaySlot.values = new HashMap<>();
        new PluginChannel(messenger, "flutter/keyboard", StandardMethodCodec.INSTANCE, 20).setHandler(relaySlot);
    }

    // Rethrows any exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at runtime and the original throwable
        // leaves unchanged. The RuntimeException return type lets callers write throw
        // sneakyThrow(e), so the compiler sees the path end.
        throw (T) thrown;
    }
}

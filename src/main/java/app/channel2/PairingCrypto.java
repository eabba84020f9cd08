/*
 * Static helpers for the pairing cryptography; each call builds its own JCA object, so calls share
 * no state. generateEphemeralKeyPair makes a one-time P-256 pair and encodes the public half with
 * encodePoint. agreeSecret takes a peer point in that same 65-byte form back to a key and runs
 * ECDH. hkdfExpand derives any number of bytes from input keying material, and aesGcmCrypt seals
 * or opens data under a 32-byte key. parsePublicKey reads an identity key given as SPKI DER.
 */
package app.channel2;

import app.core.EphemeralKeyPair;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The LAN pairing primitives: HKDF-SHA256 (RFC 5869), AES-256-GCM with the 16-byte tag appended,
 * P-256 ECDH giving the raw 32-byte X coordinate, ephemeral keys as 65-byte uncompressed points
 * and identity keys as SPKI DER.
 */
public final class PairingCrypto {
    private PairingCrypto() {
    }

    /** HKDF extract then expand; an empty salt stands for 32 zero bytes. */
    public static byte[] hkdfExpand(byte[] ikm, byte[] salt, byte[] info, int length)
            throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA256");
        // salt must not be null, because its length is read first.
        mac.init(new SecretKeySpec(salt.length == 0 ? new byte[32] : salt, "HmacSHA256"));
        // Extract step: PRK is HMAC of ikm under the salt, 32 bytes long.
        byte[] prk = mac.doFinal(ikm);
        // The same Mac is re-keyed with PRK for every expand round.
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        byte[] out = new byte[length];
        // Round 1 has no previous block, so it starts with an empty array.
        byte[] block = new byte[0];
        // Each round hashes the previous block, then info, then a one-byte counter starting at 1,
        // and the last round is cut short. For example, length 42 takes 32 bytes from round 1 and
        // 10 from round 2. Length 0 skips the loop and returns an empty array.
        for (int done = 0, counter = 1; done < length; counter++) {
            mac.update(block);
            mac.update(info);
            mac.update((byte) counter);
            // doFinal also resets the Mac, which stays keyed with PRK for the next round.
            block = mac.doFinal();
            int n = Math.min(block.length, length - done);
            System.arraycopy(block, 0, out, done, n);
            done += n;
        }
        return out;
    }

    public static byte[] sha256(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    /** Cipher.ENCRYPT_MODE outputs ciphertext || tag, Cipher.DECRYPT_MODE checks the tag and decrypts. */
    public static byte[] aesGcmCrypt(int mode, byte[] key, byte[] nonce, byte[] input, byte[] aad)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit parameter fixes a 16-byte tag, and the key length picks the AES size, so 32
        // bytes gives AES-256. GCM needs a fresh nonce for each encryption under the same key.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        // aad is authenticated but not encrypted. Decrypting with different aad fails the tag
        // check with AEADBadTagException, which is a BadPaddingException.
        cipher.updateAAD(aad);
        // Encrypting gives output 16 bytes longer than the input; decrypting needs the tag at the
        // end of the input.
        return cipher.doFinal(input);
    }

    public static EphemeralKeyPair generateEphemeralKeyPair()
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // secp256r1 is the JCA name for the P-256 curve.
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        // The private half stays a PrivateKey object; only the public half is turned into the
        // 65-byte point.
        return new EphemeralKeyPair(pair.getPrivate(), encodePoint((ECPublicKey) pair.getPublic()));
    }

    /** ECDH of a private key with a 65-byte uncompressed P-256 point. */
    public static byte[] agreeSecret(PrivateKey privateKey, byte[] point) throws GeneralSecurityException {
        // Compressed or other encodings are rejected here: only 65 bytes that start with 0x04
        // pass.
        if (point.length != 65 || point[0] != 4) {
            throw new InvalidKeyException("Not an uncompressed P-256 point");
        }
        // The curve parameters come from the provider by name, because ECPublicKeySpec needs them
        // together with the point.
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        // Bytes 1 to 32 hold X and bytes 33 to 64 hold Y. Signum 1 stops a leading byte above 0x7F
        // from being read as negative.
        ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(point, 1, 33)),
                new BigInteger(1, Arrays.copyOfRange(point, 33, 65)));
        ECPublicKeySpec spec = new ECPublicKeySpec(w, parameters.getParameterSpec(ECParameterSpec.class));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(privateKey);
        // true marks the last phase, because two-party ECDH has exactly one.
        agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(spec), true);
        return agreement.generateSecret();
    }

    public static ECPublicKey parsePublicKey(byte[] spki) throws GeneralSecurityException {
        return (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki));
    }

    /** 0x04 || X || Y, each coordinate as 32 big-endian bytes. */
    public static byte[] encodePoint(ECPublicKey key) {
        byte[] out = new byte[65];
        out[0] = 4;
        copyCoordinate(key.getW().getAffineX(), out, 1);
        copyCoordinate(key.getW().getAffineY(), out, 33);
        return out;
    }

    private static void copyCoordinate(BigInteger value, byte[] out, int offset) {
        // toByteArray gives two's complement: it adds a leading 0x00 when the top bit is set (33
        // bytes) and drops leading zeros for small values.
        byte[] bytes = value.toByteArray();
        int n = Math.min(bytes.length, 32);
        // The low-order n bytes are copied right-aligned into the 32-byte slot. A 33-byte value
        // loses its sign byte, and a 31-byte value lands at offset + 1 with one zero byte in front
        // from the fresh array.
        System.arraycopy(bytes, bytes.length - n, out, offset + 32 - n, n);
    }
}

/*
 * Holds a key pair's halves as untyped final fields; PairingCrypto.generateEphemeralKeyPair stores
 * a PrivateKey and the encoded point.
 */
package app.core;

/** One-time P-256 key pair; publicKey is the 65-byte uncompressed point (0x04 || X || Y). */
public final class EphemeralKeyPair {
    public final Object privateKey;
    public final Object publicKey;

    public EphemeralKeyPair(Object privateKey, Object publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }
}

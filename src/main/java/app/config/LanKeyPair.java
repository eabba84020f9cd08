/*
 * Pairs the identity private key with its public key's SPKI bytes, and signs data with that
 * private key.
 */
package app.config;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

/** This device's identity key in the Android Keystore: SPKI of the public key and the signer. */
public final class LanKeyPair {
    public final PrivateKey privateKey;
    public final byte[] publicKeySpki;

    public LanKeyPair(PrivateKey privateKey, byte[] publicKeySpki) {
        this.privateKey = privateKey;
        this.publicKeySpki = publicKeySpki;
    }

    /** DER-encoded ECDSA P-256 / SHA-256 signature. */
    public byte[] sign(byte[] data) throws GeneralSecurityException {
        // A new Signature on each call keeps the instance free of shared signer state, so
        // concurrent sign calls do not interfere.
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(privateKey);
        signer.update(data);
        return signer.sign();
    }
}

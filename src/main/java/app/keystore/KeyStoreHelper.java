/*
 * Builds the per-device key alias, opens the Android Keystore and reads the identity key under an
 * alias into a LanKeyPair. Callers load the store first and pass it to loadKeyPair.
 */
package app.keystore;

import app.config.LanKeyPair;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;

/** Access to this device's LAN identity keys in the Android Keystore, one alias per device id. */
public final class KeyStoreHelper {
    public static String aliasFor(String deviceId) {
        return "rensania_lan_device." + deviceId;
    }

    public static KeyStore loadKeyStore() throws GeneralSecurityException, java.io.IOException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded, with null parameters, before any entry can be read.
        store.load(null);
        return store;
    }

    public static LanKeyPair loadKeyPair(KeyStore store, String alias) throws GeneralSecurityException {
        PrivateKey key = (PrivateKey) store.getKey(alias, null);
        if (key == null) {
            throw new java.security.KeyStoreException("No key under " + alias);
        }
        // getEncoded on a public key gives its X.509 SubjectPublicKeyInfo DER, which is the SPKI
        // form LanKeyPair holds.
        return new LanKeyPair(key, store.getCertificate(alias).getPublicKey().getEncoded());
    }
}

package crypto;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

import logging.Logger;

/**
 * The phone's EC P-256 key pair for the key exchange with the reader, and the shared secret
 * agreed with the reader's public key.
 */
public class KeyManager {
    private static final String TAG = "KeyManager";
    private static KeyManager instance;

    private final KeyPair keyPair;
    private byte[] hostKey;
    private byte[] sharedSecret;

    private KeyManager() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        keyPair = generator.generateKeyPair();
    }

    public static synchronized KeyManager getInstance() {
        if (instance == null) {
            try {
                instance = new KeyManager();
            } catch (Exception e) {
                throw new IllegalStateException("EC key pair unavailable", e);
            }
        }
        return instance;
    }

    /** X.509-encoded public key, Base64 without line breaks. */
    public String getPublicKey() {
        return Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** Keeps the reader's X.509-encoded public key and agrees the shared secret with it. */
    public synchronized void handleHostKey(byte[] key) {
        try {
            PublicKey readerKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(key));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(keyPair.getPrivate());
            agreement.doPhase(readerKey, true);
            hostKey = key;
            sharedSecret = agreement.generateSecret();
        } catch (Exception e) {
            Logger.error(TAG, "reader key rejected: " + e);
        }
    }

    public synchronized byte[] getSharedSecret() {
        return sharedSecret;
    }
}

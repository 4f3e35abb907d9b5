/*
 * Instances come in two unrelated shapes that share the fields first and second. One constructor
 * opens the private pairings preferences and loads or creates a persistent 16-byte TV id. The
 * other just holds a string and its delimiter characters for SplitIterator. savePairing works on
 * the preferences shape: it encrypts a key with the AES-GCM key returned by getWrapKey and stores
 * the label, IV and ciphertext in one entry.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.quarinix.tv.OverlayService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/*
 * Holds two values: either the pairing preferences and the stable TV id,
 * or a string and the delimiters to split it on.
 */
public final class PairingStore {
    /**
     * Either the SharedPreferences or the input String, depending on the constructor, so callers
     * must cast to match how the instance was built.
     */
    public final Object first;
    /**
     * Either the TV id bytes or a CharHolder of delimiters.
     */
    public final Object second;

    public PairingStore(OverlayService context) {
        first = context.getSharedPreferences("pairings", Context.MODE_PRIVATE);
        // When tv_id is already stored it is decoded, so the same id survives restarts.
        String encodedId = ((SharedPreferences) first).getString("tv_id", null);

        byte[] id;
        if (encodedId != null) {
            id = Checks.decodeBytes(encodedId);
        } else {
            // On first run 16 bytes from SecureRandom are saved with apply(), which writes
            // asynchronously. The id is usable at once because it is also kept in second.
            id = new byte[16];
            new SecureRandom().nextBytes(id);

            SharedPreferences.Editor editor = ((SharedPreferences) first).edit();
            String idBase64 = Checks.encodeBytes(id);
            editor.putString("tv_id", idBase64).apply();
        }
        second = id;
    }

    public PairingStore(String input, CharHolder delimiters) {
        this.first = input;
        this.second = delimiters;
    }

    /* Returns the Android Keystore key that wraps stored pairing keys, creating it if needed. */
    public static SecretKey getWrapKey()
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
                NoSuchAlgorithmException, NoSuchProviderException,
                UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded before it can be queried; it takes no stream or
        // password.
        keyStore.load(null);

        Key key = keyStore.getKey("tarjem_pairing_wrap", null);
        // An alias that holds something other than a secret key is treated as absent.
        SecretKey existingKey = (key instanceof SecretKey) ? (SecretKey) key : null;
        if (existingKey != null) {
            return existingKey;
        } else {
            KeyGenerator keyGen = KeyGenerator.getInstance(
                    "AES", "AndroidKeyStore");
            // The key is restricted to GCM without padding, which matches the cipher in
            // savePairing; its material stays inside the Keystore.
            KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder(
                    "tarjem_pairing_wrap", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes("GCM")
                    .setEncryptionPaddings("NoPadding")
                    .setKeySize(256)
                    .build();
            keyGen.init(keySpec);

            SecretKey newKey = keyGen.generateKey();
            newKey.getClass();
            return newKey;
        }
    }

    public final void savePairing(byte[] positionalKey, String label, byte[] key) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKey wrapKey = getWrapKey();
        // No IV is given, so the provider generates one. It must be read back with getIV() and
        // stored, because decryption needs it.
        cipher.init(Cipher.ENCRYPT_MODE, wrapKey);
        byte[] cipherText = cipher.doFinal(key);
        SharedPreferences.Editor editor = ((SharedPreferences) this.first).edit();
        // Each identifier gets its own entry, p_ plus its encoding, so saving again for the same
        // identifier overwrites the entry.
        String prefKey = "p_".concat(Checks.encodeBytes(positionalKey));
        String[] parts = new String[3];
        byte[] labelBytes = label.getBytes(StandardCharsets.UTF_8);

        // Base64 output never contains '|', so the joined value splits back into exactly three
        // fields.
        parts[0] = Base64.encodeToString(labelBytes, Base64.NO_WRAP);
        parts[1] = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
        parts[2] = Base64.encodeToString(cipherText, Base64.NO_WRAP);
        // Stored as label|iv|ciphertext
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                joined.append('|');
            }
            joined.append(parts[i]);
        }
        // commit() writes synchronously, so the entry is persisted by the time this method
        // returns.
        editor.putString(prefKey, joined.toString()).commit();
    }
}

/*
 * Static helpers for a key exchange and its messages. ecdhSecret computes a raw shared secret from
 * a local private key and a peer's X.509-encoded EC public key. hkdfExpand stretches input keying
 * material into a key of any requested length, built on hmacSha256. sha256 hashes a sequence of
 * byte arrays, and writeFrame writes one length-prefixed message. No state is kept between calls;
 * FrameDecryptor reuses MAGIC_C2S as the start of its GCM nonce.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/* Cryptographic helpers for key agreement, key derivation and length-prefixed framing. */
public abstract class CryptoUtil {
    /**
     * Four-byte prefixes; FrameDecryptor appends an 8-byte counter to MAGIC_C2S to make a 12-byte
     * GCM nonce.
     */
    public static final byte[] MAGIC_C2S = new byte[]{67, 50, 83, 0};
    public static final byte[] MAGIC_S2C = new byte[]{83, 50, 67, 0};
    /**
     * Both labels are set once in the static block at the end of the class, from UTF-8 strings.
     */
    public static final byte[] LABEL_PAIR;
    public static final byte[] LABEL_SESSION;

    @SuppressWarnings("GetInstance")
    public static final byte[] ecdhSecret(PrivateKey privateKey, byte[] peerEncoded) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        // Decoding as X.509 SubjectPublicKeyInfo throws InvalidKeySpecException for malformed
        // bytes before any agreement runs.
        PublicKey peerKey = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(peerEncoded));

        // Non-EC keys and EC keys whose field is not 256 bits are rejected as IOException, so only
        // 256-bit curves reach the agreement.
        if (!(peerKey instanceof ECPublicKey)
                || ((ECPublicKey) peerKey).getParams().getCurve().getField().getFieldSize() != 256) {
            throw new IOException("bad peer key");
        }

        KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");

        keyAgreement.init(privateKey);
        // This is a single-phase agreement, so lastPhase is true. generateSecret returns the raw
        // agreement output, 32 bytes for a 256-bit curve, rather than a derived key.
        keyAgreement.doPhase(peerKey, true);

        byte[] secret = keyAgreement.generateSecret();
        secret.getClass();
        return secret;
    }

    /* RFC 5869 HKDF: extract with the salt, then expand with the info. */
    @SuppressWarnings("GetInstance")
    public static final byte[] hkdfExpand(byte[] ikm, byte[] salt, byte[] info, int length)
            throws InvalidKeyException, NoSuchAlgorithmException {
        // The extract step uses the salt as the HMAC key and ikm as the message, giving a 32-byte
        // pseudorandom key.
        byte[] prk = hmacSha256(salt, new byte[][]{ikm});
        byte[] okm = new byte[length];
        byte[] block = new byte[0];

        int pos = 0;

        int counter = 1;

        // Each block T(i) is HMAC(prk, T(i-1) || info || i), with T(0) empty. For length 42 the
        // loop runs twice, copying 32 bytes and then 10. A length of 0 skips the loop and returns
        // an empty array.
        while (pos < length) {
            byte[] input = new byte[]{(byte) counter};
            block = hmacSha256(prk, block, info, input);

            int n = Math.min(block.length, length - pos);
            System.arraycopy(block, 0, okm, pos, n);
            pos += n;
            counter++;
        }

        return okm;
    }

    @SuppressWarnings("GetInstance")
    public static final byte[] hmacSha256(byte[] key, byte[]... parts)
            throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA256");

        SecretKeySpec keySpec = new SecretKeySpec(key, "HmacSHA256");
        mac.init(keySpec);

        int i = 0;
        int n = parts.length;

        // Parts are fed in order as one concatenation, so the parts (a, b) and the single part ab
        // give the same MAC.
        while (i < n) {
            byte[] part = parts[i];
            mac.update(part);
            i++;
        }

        byte[] result = mac.doFinal();
        result.getClass();
        return result;
    }

    public static final byte[] sha256(byte[]... parts) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");

        int i = 0;
        int n = parts.length;

        // As in hmacSha256, the parts are hashed as one concatenation; with no parts the result is
        // the digest of empty input.
        while (i < n) {
            byte[] part = parts[i];
            digest.update(part);
            i++;
        }

        byte[] result = digest.digest();
        result.getClass();
        return result;
    }

    /* Writes a length-prefixed frame. */
    public static final void writeFrame(DataOutputStream output, byte[] data) throws IOException {
        // Payloads of up to 65536 bytes are accepted. writeInt puts the length first as 4
        // big-endian bytes.
        if (data.length > 65536) {
            throw new IOException("frame too large");
        }

        // Locking on the stream keeps one frame's length, payload and flush together when several
        // threads share the stream.
        synchronized (output) {
            output.writeInt(data.length);
            output.write(data);
            output.flush();
        }
    }

    static {
        Charset utf8 = StandardCharsets.UTF_8;
        byte[] labelPair = "TJL1-pair".getBytes(utf8);
        labelPair.getClass();
        LABEL_PAIR = labelPair;

        byte[] labelSession = "TJL1-sess".getBytes(utf8);
        labelSession.getClass();
        LABEL_SESSION = labelSession;
    }
}

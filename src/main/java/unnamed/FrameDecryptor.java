/*
 * Decrypts incoming frames with AES-GCM and accepts them only in strict order. Each frame starts
 * with an 8-byte big-endian counter that must equal receiveCounter. That counter is appended to
 * MAGIC_C2S to form the nonce and is also passed as additional authenticated data.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/* AES-GCM frame decryption: the 8-byte counter prefix is part of the nonce and the AAD. */
public final class FrameDecryptor {
    public long sendCounter;
    public long receiveCounter;
    public final SecretKeySpec sendKey;
    public final SecretKeySpec receiveKey;

    public FrameDecryptor(byte[] sendKeyBytes, byte[] receiveKeyBytes,
                          byte[] ignoredFirst, byte[] ignoredSecond) {
        this.sendKey = new SecretKeySpec(sendKeyBytes, "AES");
        this.receiveKey = new SecretKeySpec(receiveKeyBytes, "AES");
    }

    @SuppressWarnings("GetInstance")
    public final byte[] decrypt(byte[] frame) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // The minimum of 24 bytes is 8 counter bytes plus the 16-byte GCM tag, so an empty
        // plaintext still passes.
        if (frame.length < 24) {
            throw new IOException("short frame");
        }

        byte[] nonce = ByteArrays.copyRange(frame, 0, 8);
        // The counter is read big-endian; for example, seven zero bytes followed by 0x05 give 5.
        long counter = ByteBuffer.wrap(nonce).getLong();

        if (counter != this.receiveCounter) {
            throw new IOException("replayed or reordered frame");
        }
        // The counter advances as soon as it matches, before the tag is checked.
        this.receiveCounter++;

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        GCMParameterSpec spec =
                new GCMParameterSpec(128, ByteArrays.concat(CryptoUtil.MAGIC_C2S, nonce));

        cipher.init(Cipher.DECRYPT_MODE, this.receiveKey, spec);
        cipher.updateAAD(nonce);

        try {
            // The ciphertext and tag start right after the counter. Every failure, including a tag
            // mismatch, is reported as the same IOException.
            byte[] plaintext = cipher.doFinal(frame, 8, frame.length - 8);
            plaintext.getClass();
            return plaintext;
        } catch (Exception e) {
            throw new IOException("authentication failed");
        }
    }
}

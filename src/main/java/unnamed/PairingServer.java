/*
 * Runs the TV side of a framed JSON protocol over TCP. In pairing, the client commits to a key,
 * both sides exchange ephemeral P-256 keys, and a long-term pairing key is derived. A six-digit
 * code is then shown for the user to approve. In a session, a paired client and the TV prove to
 * each other that they hold that key. After that, AES-GCM frames carry sub, clear and style
 * commands to the overlay. Both entry points take an already-read hello object. They share the
 * static OverlayState fields, the pairingSocket slot, activeSocket and failedAttempts.
 */
package unnamed;

import android.content.SharedPreferences;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class PairingServer {

    /**
     * The session loop checks this only between frames, so clearing it ends a session after its
     * current read returns or times out.
     */
    public volatile boolean running;
    public ServerSocket serverSocket;
    public DatagramSocket datagramSocket;
    /**
     * The single session currently driving the overlay. A newly authenticated session closes the
     * previous one and takes its place.
     */
    public volatile Socket activeSocket;
    // The connection that holds the one pairing slot; SocketTask frees it when that connection ends.
    public final AtomicReference<Socket> pairingSocket = new AtomicReference<>();
    /**
     * first is the SharedPreferences holding one record per client, keyed "p_" plus the encoded
     * client id. second is this TV's id bytes.
     */
    public final PairingStore store;
    public final SubtitleOverlay overlay;
    public final DeviceInfoSupplier deviceNameProvider;
    /**
     * Source of the 16-byte TV nonce sent in each session's welcome.
     */
    public final SecureRandom random = new SecureRandom();
    /**
     * Counts the pairing attempts that got the slot since the last success. It is incremented
     * before any validation, so attempts that fail later still count.
     */
    public final AtomicInteger failedAttempts = new AtomicInteger(0);

    public PairingServer(PairingStore store, SubtitleOverlay overlay,
                         DeviceInfoSupplier deviceNameProvider) {
        this.store = store;
        this.overlay = overlay;
        this.deviceNameProvider = deviceNameProvider;
    }

    // Reads one length-prefixed JSON frame.
    public static JSONObject readFrame(DataInputStream in) throws IOException, JSONException {
        // readInt reads four big-endian bytes. Lengths outside 0..65536 are rejected before
        // allocation, so a header such as 0x7fffffff ends in an IOException instead of a huge
        // array.
        int length = in.readInt();
        if (length < 0 || length > 65536) {
            throw new IOException("frame too large");
        }
        byte[] body = new byte[length];
        // Blocks until the whole body has arrived. A connection that closes early throws
        // EOFException.
        in.readFully(body);
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    public static void writeFrame(DataOutputStream out, JSONObject msg) throws IOException {
        String json = msg.toString();
        CryptoUtil.writeFrame(out, json.getBytes(StandardCharsets.UTF_8));
    }

    // Pairing: exchanges ephemeral keys, shows a six-digit code and waits for the user to accept.
    public final void pair(Socket socket, DataInputStream in, DataOutputStream out, JSONObject hello)
            throws IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        // pairingUntil is an epoch-millisecond deadline. Pairing is refused once it has passed,
        // and it is 0 after too many attempts.
        if (System.currentTimeMillis() >= OverlayState.pairingUntil) {
            PairingServer.sendError(out, "not_pairing");
            return;
        }
        // Only one pairing at a time: a code already waiting on the overlay, or another socket in
        // the slot, gets "busy".
        if (OverlayState.pending != null || !pairingSocket.compareAndSet(null, socket)) {
            PairingServer.sendError(out, "busy");
            return;
        }

        // For example, after five counted attempts the next one makes the counter 6. That closes
        // the pairing window, refreshes the overlay, resets the counter and answers "too_many".
        if (failedAttempts.incrementAndGet() > 5) {
            OverlayState.pairingUntil = 0L;
            OverlayState.dispatch();
            failedAttempts.set(0);
            PairingServer.sendError(out, "too_many");
            return;
        }

        // The client id must decode to exactly 16 bytes. Otherwise the IllegalArgumentException
        // propagates out of pair.
        String client_id64 = hello.getString("id");
        byte[] client_id = Checks.decodeBytes(client_id64);
        if (client_id.length != 16) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        String name = hello.optString("name", "");
        String displayName = Strings.truncate(name, 60);
        // The client's commitment to its public key, sent before the TV reveals its own key and
        // checked after the client reveals its key.
        String commit64 = hello.getString("commit");
        byte[] commit = Checks.decodeBytes(commit64);

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair tvKeyPair = kpg.generateKeyPair();
        // The encoded form is the standard X.509 SubjectPublicKeyInfo bytes, which the client
        // needs for its side of ECDH.
        byte[] tvPub = tvKeyPair.getPublic().getEncoded();
        JSONObject offer = new JSONObject().put("t", "offer");
        JSONObject offerWithKey = offer.put("pub", Checks.encodeBytes(tvPub));
        byte[] tvId = (byte[]) store.second;
        JSONObject offerComplete = offerWithKey.put("id", Checks.encodeBytes(tvId)).put("name", deviceNameProvider.get());
        PairingServer.writeFrame(out, offerComplete);

        JSONObject keyMessage = PairingServer.readFrame(in);
        // Any message other than "key" ends pairing silently, without an error frame.
        if (!Checks.areEqual(keyMessage.optString("t"), "key")) {
            return;
        }
        String client_pub64 = keyMessage.getString("pub");
        byte[] client_pub = Checks.decodeBytes(client_pub64);
        // The revealed key must hash to the earlier commitment. MessageDigest.isEqual does the
        // comparison.
        if (!MessageDigest.isEqual(CryptoUtil.sha256(new byte[][]{client_pub}), commit)) {
            PairingServer.sendError(out, "commit");
            return;
        }

        PrivateKey privateKey = tvKeyPair.getPrivate();
        byte[] shared = CryptoUtil.ecdhSecret(privateKey, client_pub);
        // A transcript hash over the pairing label, both ids and both public keys. It feeds the
        // key derivation, the displayed code and both confirmation MACs, so all of them depend on
        // this exact exchange.
        byte[] cat = CryptoUtil.sha256(CryptoUtil.LABEL_PAIR, client_id, tvId, client_pub, tvPub);
        Charset charset = StandardCharsets.UTF_8;
        byte[] pairingKey = CryptoUtil.hkdfExpand(shared, cat, "TJL1 pairing key".getBytes(charset), 32);
        // Takes the first four HMAC bytes as a big-endian int and masks it to unsigned before the
        // modulo. For example, bytes 00 00 30 39 give 12345, and bytes ff ff ff ff give -1, masked
        // to 4294967295, which becomes 967295.
        long code = (ByteBuffer.wrap(CryptoUtil.hmacSha256(shared, "code".getBytes(charset), cat), 0, 4).getInt() & 0xffffffffL) % 1000000L;
        String codeText = String.valueOf(code);
        // Left-pad the code with zeros to six digits.
        CharSequence padded;
        // The modulo keeps the code below 1000000, so it never has more than six digits. For
        // example, 12345 is padded to "012345".
        if (6 <= codeText.length()) {
            padded = codeText.subSequence(0, codeText.length());
        } else {
            StringBuilder builder = new StringBuilder(6);
            int missing = 6 - codeText.length();
            for (int count = 1; count <= missing; count++) {
                builder.append('0');
            }
            builder.append(codeText);
            padded = builder;
        }
        String displayed_code = padded.toString();

        // Publishing the pending pairing shows the code on the overlay. Its supplier closes this
        // socket when run.
        PendingPairing pendingPairing = new PendingPairing(displayed_code, displayName, new DeviceInfoSupplier(this, socket));
        OverlayState.pending = pendingPairing;
        OverlayState.dispatch();
        boolean paired = false;
        try {
            // Allows 120 s for the confirm frame. A timeout throws SocketTimeoutException, which
            // reaches the catch below.
            socket.setSoTimeout(120000);
            JSONObject confirm = PairingServer.readFrame(in);
            if (Checks.areEqual(confirm.optString("t"), "confirm")) {
                byte[] mac = Checks.decodeBytes(confirm.getString("mac"));
                // The client's "confirm-c" MAC proves it derived the same pairing key. This is
                // checked before the TV waits for the user.
                if (MessageDigest.isEqual(mac, CryptoUtil.hmacSha256(pairingKey, "confirm-c".getBytes(charset), cat))) {
                    // Success needs both the latch to open within 120 s and the user's accept
                    // flag. A timeout or a refusal answers "rejected" and saves nothing.
                    if (pendingPairing.latch.await(120L, TimeUnit.SECONDS) && pendingPairing.accepted.get()) {
                        store.savePairing(client_id, displayName, pairingKey);

                        JSONObject pairedMessage = new JSONObject().put("t", "paired");
                        // The "confirm-s" MAC lets the client verify that the TV derived the same
                        // key.
                        pairedMessage.put("mac", Checks.encodeBytes(CryptoUtil.hmacSha256(pairingKey, "confirm-s".getBytes(charset), cat)));
                        PairingServer.writeFrame(out, pairedMessage);
                        // Only a completed pairing resets the attempt counter.
                        failedAttempts.set(0);
                        paired = true;
                    } else {
                        PairingServer.sendError(out, "rejected");
                    }
                } else {
                    PairingServer.sendError(out, "confirm");
                }
            } else {
                PairingServer.sendError(out, "confirm");
            }
        } catch (Throwable th) {
            OverlayState.resetState(false, "لم يكتمل الإقران");
            throw th;
        }
        // On normal return, the overlay is reset with success or failure. The success message
        // includes the client's display name.
        if (paired) {
            OverlayState.resetState(true, "تم الإقران مع ".concat(displayName));
        } else {
            OverlayState.resetState(false, "لم يكتمل الإقران");
        }
    }

    // Session with an already paired client: mutual authentication, then encrypted subtitle frames.
    public final void serveSession(Socket socket, DataInputStream in, DataOutputStream out, JSONObject hello)
            throws IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        String client_id64 = hello.getString("id");
        byte[] client_id = Checks.decodeBytes(client_id64);
        // The record holds '|'-separated fields: field 0 is the device name (decoded as UTF-8
        // below), field 1 is the IV, and field 2 is the pairing key encrypted under the wrap key
        // with AES-GCM.
        String record = ((SharedPreferences) store.first).getString("p_".concat(Checks.encodeBytes(client_id)), null);
        byte[] pairingKey;
        if (record != null) {
            List parts = Strings.split(record, new char[]{'|'});
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                SecretKey key = PairingStore.getWrapKey();
                byte[] iv = Checks.decodeBytes((String) parts.get(1));
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
                pairingKey = cipher.doFinal(Checks.decodeBytes((String) parts.get(2)));
            } catch (Exception e) {
                pairingKey = null;
            }
        } else {
            pairingKey = null;
        }
        if (pairingKey == null) {
            // Each rejected session attempt costs the client a 300 ms delay before the error
            // frame.
            Thread.sleep(300L);
            PairingServer.sendError(out, "unknown");
            return;
        }
        String client_eph64 = hello.getString("eph");
        byte[] client_eph = Checks.decodeBytes(client_eph64);
        String nonce_c64 = hello.getString("nonce");
        byte[] nonce_c = Checks.decodeBytes(nonce_c64);
        // The client nonce must be 16 bytes. The client's ephemeral key is only validated when
        // ECDH runs.
        if (nonce_c.length != 16) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair eph = kpg.generateKeyPair();
        byte[] tvEph = eph.getPublic().getEncoded();
        byte[] nonce_t = new byte[16];
        this.random.nextBytes(nonce_t);
        byte[] tv_id = (byte[]) store.second;
        // The session transcript adds both ephemeral keys and both nonces. Because nonce_t is
        // fresh and random each session, an auth MAC recorded from an earlier session will not
        // match.
        byte[] cat = CryptoUtil.sha256(CryptoUtil.LABEL_SESSION, client_id, tv_id, client_eph, tvEph, nonce_c, nonce_t);

        JSONObject welcome = new JSONObject().put("t", "welcome");
        JSONObject welcomeWithKeys = welcome.put("id", Checks.encodeBytes(tv_id)).put("eph", Checks.encodeBytes(tvEph)).put("nonce", Checks.encodeBytes(nonce_t));
        Charset charset = StandardCharsets.UTF_8;
        // The TV proves first that it holds the pairing key, with "auth-s". The client must answer
        // with "auth-c" over the same transcript.
        welcomeWithKeys.put("mac", Checks.encodeBytes(CryptoUtil.hmacSha256(pairingKey, "auth-s".getBytes(charset), cat)));
        PairingServer.writeFrame(out, welcomeWithKeys);

        JSONObject auth = PairingServer.readFrame(in);
        if (!Checks.areEqual(auth.optString("t"), "auth")) {
            Thread.sleep(300L);
            PairingServer.sendError(out, "auth");
            return;
        }
        byte[] mac = Checks.decodeBytes(auth.getString("mac"));
        if (!MessageDigest.isEqual(mac, CryptoUtil.hmacSha256(pairingKey, "auth-c".getBytes(charset), cat))) {
            Thread.sleep(300L);
            PairingServer.sendError(out, "auth");
            return;
        }

        PrivateKey privateKey = eph.getPrivate();
        byte[] shared = CryptoUtil.ecdhSecret(privateKey, client_eph);
        // Derives 64 bytes from the ephemeral ECDH secret, the pairing key, the session label and
        // the transcript. The first half is the client's key and the second half the TV's. The
        // codec sends with tv_key under MAGIC_S2C and receives with client_key under MAGIC_C2S.
        byte[] material = CryptoUtil.hkdfExpand(shared, pairingKey, ByteArrays.concat("TJL1 session".getBytes(charset), cat), 64);
        byte[] client_key = ByteArrays.copyRange(material, 0, 32);
        byte[] tv_key = ByteArrays.copyRange(material, 32, 64);
        FrameDecryptor codec = new FrameDecryptor(tv_key, client_key, CryptoUtil.MAGIC_S2C, CryptoUtil.MAGIC_C2S);

        String readyJson = new JSONObject().put("t", "ready").put("name", deviceNameProvider.get()).toString();
        // Seal the reply: nonce is the magic prefix plus the frame counter, which is also the AAD.
        byte[] counter = ByteBuffer.allocate(8).putLong(codec.sendCounter++).array();
        Cipher sealCipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKeySpec sendKey = codec.sendKey;
        byte[] nonce = ByteArrays.concat(CryptoUtil.MAGIC_S2C, counter);
        sealCipher.init(Cipher.ENCRYPT_MODE, sendKey, new GCMParameterSpec(128, nonce));
        sealCipher.updateAAD(counter);
        byte[] sealed = sealCipher.doFinal(readyJson.getBytes(charset));
        CryptoUtil.writeFrame(out, ByteArrays.concat(counter, sealed));

        String stored = ((SharedPreferences) store.first).getString("p_".concat(Checks.encodeBytes(client_id)), null);
        // The name comes from field 0 of the stored record. A missing record gives an empty name.
        String deviceName = stored == null ? null : new String(Checks.decodeBytes((String) Strings.split(stored, new char[]{'|'}).get(0)), charset);
        if (deviceName == null) {
            deviceName = "";
        }

        // Closing the previous session makes its blocked read fail. Its finally block then sees
        // that activeSocket is no longer its own socket, so it leaves this session's state alone.
        Socket previous = activeSocket;
        if (previous != null) {
            try {
                previous.close();
            } catch (Throwable ignored) {
            }
        }
        activeSocket = socket;
        OverlayState.connectedDevice = deviceName;
        OverlayState.dispatch();
        // A client silent for more than 30 s gets a SocketTimeoutException, which ends the
        // session.
        socket.setSoTimeout(30000);
        try {
            while (running) {
                int length = in.readInt();
                if (length < 0 || length > 65536) {
                    throw new IOException("frame too large");
                }
                byte[] frame = new byte[length];
                in.readFully(frame);
                // Frames use the same length cap as readFrame, but the body is decrypted by the
                // codec before JSON parsing. Any exception ends the loop and runs the finally
                // block.
                byte[] plain = codec.decrypt(frame);
                JSONObject message = new JSONObject(new String(plain, StandardCharsets.UTF_8));
                String type = message.optString("t");
                if (type != null) {
                    // Each case confirms the type with equals, so a hash collision cannot select
                    // the wrong branch. Unrecognized types are ignored.
                    switch (type.hashCode()) {
                        case 114240:
                            if (type.equals("sub")) {
                                SubtitleOverlay subtitleOverlay = overlay;
                                String rawText = message.optString("text");
                                // Text and source are capped at 600 and the speaker at 60. ttl
                                // defaults to 0, which ShowSubtitleTask treats as no auto-hide.
                                String text = Strings.truncate(rawText, 600);
                                String rawSource = message.optString("src");
                                String source = Strings.truncate(rawSource, 600);
                                long ttl = message.optLong("ttl", 0L);
                                String rawWho = message.optString("who");
                                String who = Strings.truncate(rawWho, 60);
                                // Overlay work is posted to the overlay's handler, so it runs on
                                // that handler's thread instead of the socket thread.
                                subtitleOverlay.handler.post(new ShowSubtitleTask(subtitleOverlay, text, who, source, ttl));
                            }
                            break;
                        case 94746189:
                            if (type.equals("clear")) {
                                SubtitleOverlay subtitleOverlay = overlay;
                                subtitleOverlay.handler.post(new OverlayRemover(subtitleOverlay, (byte) 2));
                            }
                            break;
                        case 109780401:
                            if (type.equals("style")) {
                                SubtitleOverlay subtitleOverlay = overlay;
                                subtitleOverlay.handler.post(new SettingsUpdater(subtitleOverlay, message));
                            }
                            break;
                    }
                }
            }
        } finally {
            // Cleanup runs only if this socket is still the active one. It then clears the
            // connected device and removes the overlay the same way a "clear" frame does.
            if (activeSocket == socket) {
                activeSocket = null;
                OverlayState.connectedDevice = null;
                OverlayState.dispatch();
                SubtitleOverlay subtitleOverlay = overlay;
                subtitleOverlay.handler.post(new OverlayRemover(subtitleOverlay, (byte) 2));
            }
        }
    }

    /**
     * Used when the connection may already be broken, so write failures are deliberately dropped.
     */
    public static void sendError(DataOutputStream out, String code) {
        try {
            JSONObject error = new JSONObject().put("t", "error").put("code", code);
            writeFrame(out, error);
        } catch (Throwable th) {
            // Failures while reporting an error are ignored.
        }
    }
}

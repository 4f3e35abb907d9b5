package pc;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import unnamed.ByteArrays;
import unnamed.CryptoUtil;
import unnamed.PairingServer;

/**
 * Stand-in for the computer program: finds the TV (UDP probe), pairs with it (the 6-digit code is
 * printed for the user to compare with the TV's) and keeps the pairing key in a properties file,
 * then resumes a session and sends subtitles, "clear" and style objects as sealed frames.
 *
 * Usage: pc discover|pair|send [host=127.0.0.1] [name=..] [who=..] [src=..] [ttl=ms] [store=file]
 */
public final class PcClient {
    public static final int TCP_PORT = 47631;
    public static final int UDP_PORT = 47632;

    public final String host;
    public final File store;
    public volatile String code;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private SecretKeySpec sendKey;
    private SecretKeySpec receiveKey;
    private long sendCounter;
    private long receiveCounter;

    public PcClient(String host, File store) {
        this.host = host;
        this.store = store;
    }

    public static void main(String[] args) throws Exception {
        Properties opt = new Properties();
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            opt.setProperty(kv[0], kv.length > 1 ? kv[1] : "");
        }
        PcClient pc = new PcClient(opt.getProperty("host", "127.0.0.1"),
                new File(opt.getProperty("store", "target/pc-pairing.properties")));
        String command = args.length > 0 ? args[0] : "";
        try {
            run(pc, command, opt);
        } catch (IOException refused) {
            System.out.println(refused.getMessage());
            System.exit(1);
        }
        System.exit(0);
    }

    private static void run(PcClient pc, String command, Properties opt) throws Exception {
        if (command.equals("discover")) {
            System.out.println(pc.discover());
        } else if (command.equals("pair")) {
            JSONObject answer = pc.pair(opt.getProperty("name", "PC"), System.out);
            System.out.println(answer.optString("t").equals("paired")
                    ? "paired with " + answer.optString("name") : "refused: " + answer.optString("code"));
        } else if (command.equals("send")) {
            pc.sendLines(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)),
                    opt.getProperty("who", ""), opt.getProperty("src", ""),
                    Long.parseLong(opt.getProperty("ttl", "6000")));
        } else {
            System.out.println("usage: pc discover|pair|send [host=..] [name=..] [who=..] [src=..] [ttl=..] [store=..]");
        }
    }

    /* Sends the probe and returns the TV's reply. */
    public JSONObject discover() throws Exception {
        try (DatagramSocket udp = new DatagramSocket()) {
            udp.setSoTimeout(3000);
            byte[] probe = "TJL1?DISCOVER".getBytes(StandardCharsets.UTF_8);
            udp.send(new DatagramPacket(probe, probe.length, InetAddress.getByName(host), UDP_PORT));
            byte[] buf = new byte[1024];
            DatagramPacket reply = new DatagramPacket(buf, buf.length);
            udp.receive(reply);
            return new JSONObject(new String(buf, 0, reply.getLength(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Pairs as the computer named name. Prints the code, waits for the TV user's answer and returns
     * {t:paired, name} after keeping the key, or the TV's {t:error, code} ("closed" when the TV
     * hangs up).
     */
    public JSONObject pair(String name, PrintStream log) throws Exception {
        KeyPair keys = ecKeyPair();
        byte[] pub = keys.getPublic().getEncoded();
        byte[] id = new byte[16];
        new SecureRandom().nextBytes(id);
        connect(130000);
        try {
            PairingServer.writeFrame(out, new JSONObject().put("t", "hello").put("v", 1).put("mode", "pair")
                    .put("id", b64(id)).put("name", name).put("commit", b64(CryptoUtil.sha256(pub))));
            JSONObject offer = read();
            if (!offer.optString("t").equals("offer")) {
                return offer;
            }
            byte[] tvPub = unb64(offer.getString("pub"));
            byte[] tvId = unb64(offer.getString("id"));
            PairingServer.writeFrame(out, new JSONObject().put("t", "key").put("pub", b64(pub)));
            byte[] shared = CryptoUtil.ecdhSecret(keys.getPrivate(), tvPub);
            byte[] cat = CryptoUtil.sha256(CryptoUtil.LABEL_PAIR, id, tvId, pub, tvPub);
            byte[] pairingKey = CryptoUtil.hkdfExpand(shared, cat, utf8("TJL1 pairing key"), 32);
            long number = (ByteBuffer.wrap(CryptoUtil.hmacSha256(shared, utf8("code"), cat), 0, 4).getInt()
                    & 0xffffffffL) % 1000000L;
            code = String.format("%06d", number);
            log.println("code: " + code + " (compare with the TV and answer there)");
            PairingServer.writeFrame(out, new JSONObject().put("t", "confirm")
                    .put("mac", b64(CryptoUtil.hmacSha256(pairingKey, utf8("confirm-c"), cat))));
            JSONObject answer = read();
            if (!answer.optString("t").equals("paired")) {
                return answer;
            }
            if (!MessageDigest.isEqual(unb64(answer.getString("mac")),
                    CryptoUtil.hmacSha256(pairingKey, utf8("confirm-s"), cat))) {
                throw new IOException("the TV's confirmation does not match");
            }
            Properties kept = new Properties();
            kept.setProperty("id", b64(id));
            kept.setProperty("key", b64(pairingKey));
            kept.setProperty("tv", offer.optString("name"));
            store.getAbsoluteFile().getParentFile().mkdirs();
            try (OutputStream file = new FileOutputStream(store)) {
                kept.store(file, "pairing kept by the stand-in computer client");
            }
            return answer.put("name", offer.optString("name"));
        } finally {
            close();
        }
    }

    /* Resumes with the kept pairing; returns the TV's name from its sealed "ready". */
    public String resume() throws Exception {
        Properties kept = new Properties();
        try (FileInputStream file = new FileInputStream(store)) {
            kept.load(file);
        }
        byte[] id = unb64(kept.getProperty("id"));
        byte[] pairingKey = unb64(kept.getProperty("key"));
        KeyPair eph = ecKeyPair();
        byte[] ephPub = eph.getPublic().getEncoded();
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        connect(15000);
        PairingServer.writeFrame(out, new JSONObject().put("t", "hello").put("v", 1).put("mode", "resume")
                .put("id", b64(id)).put("eph", b64(ephPub)).put("nonce", b64(nonce)));
        JSONObject welcome = read();
        if (!welcome.optString("t").equals("welcome")) {
            close();
            throw new IOException("error: " + welcome.optString("code"));
        }
        byte[] tvEph = unb64(welcome.getString("eph"));
        byte[] cat = CryptoUtil.sha256(CryptoUtil.LABEL_SESSION, id, unb64(welcome.getString("id")), ephPub,
                tvEph, nonce, unb64(welcome.getString("nonce")));
        if (!MessageDigest.isEqual(unb64(welcome.getString("mac")),
                CryptoUtil.hmacSha256(pairingKey, utf8("auth-s"), cat))) {
            close();
            throw new IOException("the TV failed to authenticate");
        }
        PairingServer.writeFrame(out, new JSONObject().put("t", "auth")
                .put("mac", b64(CryptoUtil.hmacSha256(pairingKey, utf8("auth-c"), cat))));
        byte[] material = CryptoUtil.hkdfExpand(CryptoUtil.ecdhSecret(eph.getPrivate(), tvEph), pairingKey,
                ByteArrays.concat(utf8("TJL1 session"), cat), 64);
        sendKey = new SecretKeySpec(Arrays.copyOfRange(material, 0, 32), "AES");
        receiveKey = new SecretKeySpec(Arrays.copyOfRange(material, 32, 64), "AES");
        sendCounter = 0;
        receiveCounter = 0;
        JSONObject ready = readSealed();
        if (!ready.optString("t").equals("ready")) {
            throw new IOException("error: " + ready.optString("code"));
        }
        return ready.optString("name");
    }

    /* One sealed frame: the 8-byte counter, then AES-GCM with nonce "C2S\0" + counter and the counter as AAD. */
    public synchronized byte[] seal(JSONObject message) throws Exception {
        byte[] counter = ByteBuffer.allocate(8).putLong(sendCounter++).array();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, sendKey, new GCMParameterSpec(128, ByteArrays.concat(CryptoUtil.MAGIC_C2S, counter)));
        cipher.updateAAD(counter);
        return ByteArrays.concat(counter, cipher.doFinal(message.toString().getBytes(StandardCharsets.UTF_8)));
    }

    public void sendRaw(byte[] frame) throws IOException {
        CryptoUtil.writeFrame(out, frame);
    }

    public void send(JSONObject message) throws Exception {
        sendRaw(seal(message));
    }

    /* Reads lines: "clear" clears, a JSON object is a style, any other line is a subtitle. */
    public void sendLines(BufferedReader lines, String who, String src, long ttl) throws Exception {
        System.out.println("ready: " + resume());
        // The TV drops a session that stays silent for 30 s; frames of another type keep it open.
        Timer keepAlive = new Timer(true);
        keepAlive.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    send(new JSONObject().put("t", "ping"));
                } catch (Exception e) {
                    cancel();
                }
            }
        }, 10000, 10000);
        String line;
        while ((line = lines.readLine()) != null) {
            if (line.trim().equals("clear")) {
                send(new JSONObject().put("t", "clear"));
            } else if (line.trim().startsWith("{")) {
                send(new JSONObject(line).put("t", "style"));
            } else if (!line.isEmpty()) {
                send(new JSONObject().put("t", "sub").put("text", line).put("who", who).put("src", src).put("ttl", ttl));
            }
        }
        keepAlive.cancel();
        close();
    }

    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    private void connect(int timeoutMs) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, TCP_PORT), 5000);
        socket.setSoTimeout(timeoutMs);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    private JSONObject read() throws Exception {
        try {
            return PairingServer.readFrame(in);
        } catch (EOFException closed) {
            return new JSONObject().put("t", "error").put("code", "closed");
        }
    }

    private JSONObject readSealed() throws Exception {
        int length = in.readInt();
        byte[] frame = new byte[length];
        in.readFully(frame);
        byte[] counter = Arrays.copyOfRange(frame, 0, 8);
        if (ByteBuffer.wrap(counter).getLong() != receiveCounter++) {
            throw new IOException("replayed or reordered frame");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, receiveKey, new GCMParameterSpec(128, ByteArrays.concat(CryptoUtil.MAGIC_S2C, counter)));
        cipher.updateAAD(counter);
        return new JSONObject(new String(cipher.doFinal(frame, 8, length - 8), StandardCharsets.UTF_8));
    }

    public static KeyPair ecKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static byte[] unb64(String text) {
        return Base64.getDecoder().decode(text);
    }
}

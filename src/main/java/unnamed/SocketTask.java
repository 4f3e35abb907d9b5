/*
 * Two jobs selected by kind. Kind 0 removes one device's stored pairing from the activity's
 * "pairings" preferences, first making sure a tv_id exists, then posts a status message. Any other
 * kind serves one TCP connection for the pairing server. It reads a hello frame, checks its type
 * and version, then passes the socket and streams to pair or serveSession by the requested mode,
 * or sends an error frame.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.quarinix.tv.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.security.SecureRandom;

import org.json.JSONObject;

public final class SocketTask implements ButtonAction {
    public final byte kind;
    /**
     * target and input are cast according to kind: an activity and a Device for kind 0, a
     * PairingServer and a Socket otherwise.
     */
    public final Object target;
    public final Object input;

    public SocketTask(Object target, Object input, byte kind) {
        this.kind = kind;
        this.target = target;
        this.input = input;
    }

    private final Object executeDelegate() {
        switch (this.kind) {
            case 0:
                MainActivity activity = (MainActivity) this.target;
                Device dev = (Device) this.input;
                SharedPreferences prefs = activity.getSharedPreferences("pairings", Context.MODE_PRIVATE);
                String tvId = prefs.getString("tv_id", null);
                if (tvId != null) {
                    // Decoding fails on a malformed stored id
                    Checks.decodeBytes(tvId);
                } else {
                    // A missing id is created as 16 random bytes and stored in encoded form.
                    byte[] value = new byte[16];
                    new SecureRandom().nextBytes(value);
                    prefs.edit().putString("tv_id", Checks.encodeBytes(value)).apply();
                }
                // Pairings are stored under "p_" plus the device id, so id abc uses key p_abc.
                // commit writes synchronously.
                prefs.edit().remove("p_".concat(dev.id)).commit();
                OverlayState.statusText = "\u062a\u0645\u062a \u0625\u0632\u0627\u0644\u0629 ".concat(dev.name);
                OverlayState.dispatch();
                return Sentinel.UNIT;
            default:
                final PairingServer server = (PairingServer) this.target;
                final Socket socket = (Socket) this.input;

                try {
                    // Nagle's algorithm is off, so small frames are sent at once.
                    socket.setTcpNoDelay(true);
                    // A peer that stays silent for 15 s makes a read throw, which ends the
                    // connection through the catch and finally blocks.
                    socket.setSoTimeout(15000);
                    DataInputStream datain = new DataInputStream(new BufferedInputStream(
                            socket.getInputStream()));
                    DataOutputStream dataout = new DataOutputStream(new BufferedOutputStream(
                            socket.getOutputStream()));
                    JSONObject hello = PairingServer.readFrame(datain);
                    // optString gives "" and optInt gives 0 for missing fields, so a hello lacking
                    // either field also gets the "version" error.
                    if (!Checks.areEqual(hello.optString("t"), "hello") || hello.optInt("v") != 1) {
                        PairingServer.sendError(dataout, "version");
                    } else {
                        String mode = hello.optString("mode");
                        if (Checks.areEqual(mode, "pair")) {
                            // pair and serveSession receive the same buffered streams, so bytes
                            // already buffered after the hello are not lost.
                            server.pair(socket, datain, dataout, hello);
                        } else if (Checks.areEqual(mode, "resume")) {
                            server.serveSession(socket, datain, dataout, hello);
                        } else {
                            PairingServer.sendError(dataout, "mode");
                        }
                    }
                } catch (Exception e) {
                } finally {
                    // Runs on every path, so the socket is closed after pair or serveSession
                    // returns and after any swallowed exception, and the pairing slot it held
                    // is freed.
                    try {
                        socket.close();
                    } catch (Throwable th) {
                    }
                    // The slot is cleared only if this socket still holds it, leaving a claim by
                    // another connection in place.
                    server.pairingSocket.compareAndSet(socket, null);
                }
                return Sentinel.UNIT;
        }
    }

    @Override
    public Object execute() {
        return executeDelegate();
    }
}

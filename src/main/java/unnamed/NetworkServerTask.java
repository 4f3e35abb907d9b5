/*
 * Runs one of the pairing server's two blocking network loops on its own thread. Mode 0 accepts
 * TCP connections on port 47631 and hands each to a SocketTask thread. Any other mode answers UDP
 * discovery probes on port 47632 with a JSON description of this device. Both loops store their
 * socket on the PairingServer so another thread can close it. Both stop once server.running is
 * false.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

public final class NetworkServerTask implements ButtonAction {
    public final byte mode;
    public final PairingServer server;

    public NetworkServerTask(PairingServer server, byte mode) {
        this.mode = mode;
        this.server = server;
    }

    @Override
    public final Object execute() {
        try {
            switch (this.mode) {
                case 0:
                    // The outer loop closes the socket and rebinds after an IOException, waiting 2 s
                    // between attempts while running.
                    while (server.running) {
                        try (ServerSocket s = new ServerSocket()) {
                            // Address reuse lets a rebind succeed right after the previous socket
                            // was closed.
                            s.setReuseAddress(true);
                            // The second argument caps the queue of pending connections at 8.
                            s.bind(new InetSocketAddress(47631), 8);
                            // Stored so OverlayService.onDestroy can close it, which makes the
                            // blocked accept throw and ends the loop.
                            server.serverSocket = s;
                            while (server.running) {
                                Socket client = s.accept();
                                // Each client gets its own thread, so a slow handshake does not
                                // hold up further accepts.
                                SocketTask socketTask = new SocketTask(server, client, (byte) 1);
                                Checks.startThread("tjl-conn", socketTask);
                            }
                        } catch (IOException e) {
                            if (server.running) Thread.sleep(2000L);
                        }
                    }
                    return Sentinel.UNIT;
                default:
                    // Only a datagram with exactly these bytes gets a reply.
                    byte[] probe = "TJL1?DISCOVER".getBytes(StandardCharsets.UTF_8);
                    while (server.running) {
                        // Created unbound so the reuse and broadcast options are set before
                        // binding.
                        try (DatagramSocket ds = new DatagramSocket(null)) {
                            ds.setReuseAddress(true);
                            ds.setBroadcast(true);
                            ds.bind(new InetSocketAddress(47632));
                            server.datagramSocket = ds;
                            // A 64-byte buffer truncates longer datagrams, and a truncated one
                            // then fails the length test.
                            byte[] buf = new byte[64];
                            while (server.running) {
                                DatagramPacket pkt = new DatagramPacket(buf, 64);
                                ds.receive(pkt);
                                // The length is checked first. The probe is 13 bytes, so only
                                // 13-byte packets are compared byte by byte.
                                if (pkt.getLength() == probe.length) {
                                    byte[] tempBuf = Arrays.copyOf(buf, pkt.getLength());
                                    if (Arrays.equals(tempBuf, probe)) {
                                        JSONObject info = new JSONObject().put("t", "tjl1").put("name",
                                                server.deviceNameProvider.get());
                                        byte[] id = (byte[]) server.store.second;
                                        // Hex-encode the TV id
                                        StringBuilder sb = new StringBuilder();
                                        // Each byte becomes two lowercase hex digits, with
                                        // negative bytes rendered unsigned. For example, bytes
                                        // 0x0a and 0xff give "0aff".
                                        for (byte element : id) {
                                            sb.append(String.format("%02x", Byte.valueOf(element)));
                                        }
                                        // pairing is true only while the current time is before
                                        // OverlayState.pairingUntil, which CommandTask mode 1 sets
                                        // three minutes ahead.
                                        String json = info.put("id", sb.toString()).put("port", 47631).put("pairing",
                                                System.currentTimeMillis() < OverlayState.pairingUntil).toString();
                                        byte[] reply = json.getBytes(StandardCharsets.UTF_8);
                                        // The reply goes back to the address and port the probe
                                        // came from.
                                        DatagramPacket datagramPacket = new DatagramPacket(reply, reply.length, pkt.getSocketAddress());
                                        ds.send(datagramPacket);
                                    }
                                }
                            }
                        } catch (IOException e2) {
                            if (server.running) Thread.sleep(2000L);
                        }
                    }
                    return Sentinel.UNIT;
            }
        } catch (Throwable thrown) {
            // Checked exceptions, such as InterruptedException from the retry sleep, leave execute
            // without being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (InterruptedException, JSONException) unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable is thrown unchanged.
        throw (T) thrown;
    }
}

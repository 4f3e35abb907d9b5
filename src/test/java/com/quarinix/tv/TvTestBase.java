/*
 * Launches the TV under Robolectric before each test and destroys it after, and gives tests ways
 * to reach it. Setup clears the static overlay state, launches, then waits until the pairing
 * server holds both its TCP and UDP sockets. Helpers drive the screen (buttons by label, looper
 * time) or act as a computer, either through a client whose pairing file sits in the per-test
 * temporary folder or through raw frames on the TV's port.
 */
package com.quarinix.tv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.util.Base64;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pc.PcClient;
import unnamed.OverlayState;
import unnamed.PairingServer;
import unnamed.PairingStore;

/* Each test starts the TV as the start does (launcher, service, remote) and stops it after. */
@RunWith(RobolectricTestRunner.class)
public abstract class TvTestBase {
    /**
     * Gives every test a fresh directory, so client pairing files never carry over from one test
     * to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    public final TvStart tv = new TvStart();

    @Before
    public void launch() {
        // OverlayState is static and outlives a test in the same sandbox.
        OverlayState.pending = null;
        OverlayState.pairingUntil = 0L;
        OverlayState.statusText = "";
        OverlayState.connectedDevice = null;
        // Launch comes after the reset so the new TV reads the cleared fields rather than a
        // previous test's values.
        tv.launch();
        PairingServer server = tv.serviceController.get().server;
        // Tests talk to the server at once, so setup blocks until both sockets exist; a client
        // could otherwise connect before the port is open.
        await(() -> server.serverSocket != null && server.datagramSocket != null);
    }

    @After
    public void stop() {
        tv.destroy();
    }

    public static void idleFor(long ms) {
        // Advances the simulated main-looper clock by ms and runs the tasks due in that span,
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /* Runs the main looper until the condition holds; the network threads work in real time. */
    public static void await(BooleanSupplier condition) {
        // The 15 s limit is wall-clock time, because the condition usually depends on network
        // threads that the looper's simulated clock does not drive; idling first lets work they
        // posted to the main thread show up in the condition.
        long end = Clock.systemUTC().millis() + 15000;
        while (Clock.systemUTC().millis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    public Button button(String label) {
        return button(tv.activity.actionsLayout, label);
    }

    /**
     * Searches depth first through nested LinearLayouts and returns the first Button whose text
     * equals label exactly, or null when none does; a nested layout that holds the match is
     * searched twice, once to test and once to return.
     */
    private static Button button(LinearLayout layout, String label) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().equals(label)) {
                return (Button) child;
            }
            if (child instanceof LinearLayout && button((LinearLayout) child, label) != null) {
                return button((LinearLayout) child, label);
            }
        }
        return null;
    }

    public PcClient client() {
        return new PcClient("127.0.0.1", new File(folder.getRoot(), "pc.properties"));
    }

    /* A computer paired under name: the TV's store keeps the key, the client's file too. */
    public PcClient paired(String name) throws Exception {
        // Fresh random bytes on each call, so several computers paired in one test get distinct
        // ids and keys.
        byte[] id = new byte[16];
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(id);
        new SecureRandom().nextBytes(key);
        new PairingStore(tv.serviceController.get()).savePairing(id, name, key);
        PcClient pc = client();
        // Uses the id and key property names that PcClient.resume loads, so the client can resume
        // without running the pairing exchange.
        Properties kept = new Properties();
        kept.setProperty("id", Base64.getEncoder().encodeToString(id));
        kept.setProperty("key", Base64.getEncoder().encodeToString(key));
        try (OutputStream file = new FileOutputStream(pc.store)) {
            kept.store(file, null);
        }
        return pc;
    }

    /* Raw frames to the TV's port; returns its last answer. */
    public static JSONObject exchange(JSONObject... frames) throws Exception {
        // Each frame is written and exactly one answer read before the next, so every frame must
        // draw a reply or the read waits up to the 10 s timeout; with no frames the result is
        // null.
        try (Socket socket = new Socket("127.0.0.1", PcClient.TCP_PORT)) {
            socket.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            JSONObject answer = null;
            for (JSONObject frame : frames) {
                PairingServer.writeFrame(out, frame);
                answer = PairingServer.readFrame(in);
            }
            return answer;
        }
    }
}

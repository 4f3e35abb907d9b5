/*
 * Drives the pairing protocol from a PcClient against the running service. It covers discovery
 * replies, an approved pairing that is stored and listed, a rejection, protocol errors and the
 * attempt limit, and removing paired devices. pc.pair waits for the TV's answer, so
 * pairInBackground runs it on its own thread while the test presses the remote keys that answer
 * the on-screen request.
 */
package com.quarinix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Build;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

import pc.PcClient;
import unnamed.CommandTask;
import unnamed.OverlayState;
import unnamed.PairingServer;
import unnamed.PairingStore;

public class PairingTest extends TvTestBase {
    /**
     * Returns only when the computer holds a code and the TV shows the request from Laptop, so
     * callers can read pc.code and act on the prompt; the FutureTask later yields the TV's final
     * reply.
     */
    private FutureTask<JSONObject> pairInBackground(PcClient pc) {
        FutureTask<JSONObject> answer = new FutureTask<>(() -> pc.pair("Laptop", System.out));
        new Thread(answer).start();
        await(() -> pc.code != null && tv.texts().contains("طلب إقران من: Laptop"));
        return answer;
    }

    /**
     * Reads the pairing preferences through PairingStore's first field, where approved pairings
     * appear as keys starting with p_.
     */
    private SharedPreferences prefs() {
        return (SharedPreferences) new PairingStore(tv.serviceController.get()).first;
    }

    @Test
    public void discoveryProbeIsAnswered() throws Exception {
        JSONObject reply = client().discover();
        // pairing starts false; CommandTask kind 1 opens pairing mode, after which discovery
        // reports true.
        assertEquals("tjl1", reply.getString("t"));
        assertEquals(Build.MODEL, reply.getString("name"));
        assertEquals(32, reply.getString("id").length());
        assertEquals(47631, reply.getInt("port"));
        assertFalse(reply.getBoolean("pairing"));
        new CommandTask((byte) 1).execute();
        assertTrue(client().discover().getBoolean("pairing"));
    }

    @Test
    public void approvedPairingShowsTheSameCodeAndIsStoredAndListed() throws Exception {
        // The pair button has focus at launch, so ok opens pairing mode before the computer asks.
        tv.press("ok");
        PcClient pc = client();
        FutureTask<JSONObject> answer = pairInBackground(pc);
        String screen = tv.texts();
        // The code is shown split three and three with two spaces, so 123456 appears as "123
        // 456".
        assertTrue(screen, screen.contains(pc.code.substring(0, 3) + "  " + pc.code.substring(3)));
        // The approve button takes focus, so the next ok approves.
        assertTrue(screen, screen.contains("> [الرقم مطابق — وافق]"));
        tv.press("ok");
        assertEquals("paired", answer.get(10, TimeUnit.SECONDS).getString("t"));
        await(() -> tv.texts().contains("[إزالة «Laptop»]"));
        assertTrue(tv.texts().contains("تم الإقران مع Laptop"));
        // A completed pairing closes pairing mode, setting pairingUntil back to 0.
        assertEquals(0L, OverlayState.pairingUntil);
        String[] stored = prefs().getAll().keySet().stream().filter(key -> key.startsWith("p_")).toArray(String[]::new);
        assertEquals(1, stored.length);
        // The stored value holds three fields separated by '|'.
        assertEquals(3, prefs().getString(stored[0], "").split("\\|").length);
        // Resuming with the stored pairing succeeds and returns the TV's model name.
        assertEquals(Build.MODEL, pc.resume());
    }

    @Test
    public void rejectedPairingIsRefusedAndNotStored() throws Exception {
        tv.press("ok");
        FutureTask<JSONObject> answer = pairInBackground(client());
        // While one request is pending, a second computer is answered busy.
        assertEquals("busy", client().pair("Other", System.out).getString("code"));
        // down moves focus from approve to the reject button.
        tv.press("down");
        // Two seconds pass on the main looper and the clock, as the start runs them.
        Thread.sleep(2000);
        idleFor(2000);
        tv.press("ok");
        JSONObject refused = answer.get(10, TimeUnit.SECONDS);
        assertEquals("error", refused.getString("t"));
        assertTrue(refused.getString("code").matches("rejected|closed"));
        // The pending request is cleared, the failed-pairing status is shown, and no p_ key is
        // written.
        await(() -> OverlayState.pending == null && tv.texts().contains("لم يكتمل الإقران"));
        assertFalse(prefs().getAll().keySet().stream().anyMatch(key -> key.startsWith("p_")));
    }

    @Test
    public void pairingErrorsAreAnswered() throws Exception {
        // hello is the template for the error cases below.
        JSONObject hello = new JSONObject().put("t", "hello").put("v", 1).put("mode", "pair");
        // Pairing mode is not open yet, so the hello is answered not_pairing.
        assertEquals("not_pairing", client().pair("Laptop", System.out).getString("code"));
        // new JSONObject(hello.toString()) copies the template, so changing v or mode leaves hello
        // as it is.
        assertEquals("version", exchange(new JSONObject(hello.toString()).put("v", 2)).getString("code"));
        assertEquals("mode", exchange(new JSONObject(hello.toString()).put("mode", "other")).getString("code"));

        new CommandTask((byte) 1).execute();
        byte[] id = new byte[16];
        new SecureRandom().nextBytes(id);
        String pub = Base64.getEncoder().encodeToString(PcClient.ecKeyPair().getPublic().getEncoded());
        // These put calls add id, name and commit to hello itself, so the later hellos carry them
        // too. A commit of 32 zero bytes that does not fit the key sent next is refused with code
        // commit.
        JSONObject answer = exchange(
                hello.put("id", Base64.getEncoder().encodeToString(id)).put("name", "Laptop")
                        .put("commit", Base64.getEncoder().encodeToString(new byte[32])),
                new JSONObject().put("t", "key").put("pub", pub));
        assertEquals("commit", answer.getString("code"));
        assertNull(OverlayState.pending);
        // Each connection frees the one pairing slot once the TV has seen it end.
        PairingServer server = tv.serviceController.get().server;
        // Attempt 1 was the commit failure. Attempts 2 to 5 each get an offer, and the sixth gets
        // too_many and closes pairing mode, so five attempts are allowed per opening.
        for (int attempt = 2; attempt <= 5; attempt++) {
            await(() -> server.pairingSocket.get() == null);
            assertEquals("offer", exchange(hello).getString("t"));
        }
        await(() -> server.pairingSocket.get() == null);
        assertEquals("too_many", exchange(hello).getString("code"));
        assertEquals(0L, OverlayState.pairingUntil);
    }

    @Test
    public void pairedDevicesAreListedByNameAndRemoved() throws Exception {
        // Paired out of order so the list must sort by name, with Alpha above Zed, both below the
        // paired-devices header.
        paired("Zed");
        paired("Alpha");
        idleFor(1000);
        String screen = tv.texts();
        assertTrue(screen, screen.indexOf("[إزالة «Alpha»]") < screen.indexOf("[إزالة «Zed»]"));
        assertTrue(screen.indexOf("الأجهزة المقترنة") < screen.indexOf("[إزالة «Alpha»]"));
        // Removing Alpha leaves Zed listed, shows a removal status and leaves one p_ key.
        button("إزالة «Alpha»").performClick();
        idleFor(0);
        screen = tv.texts();
        assertFalse(screen, screen.contains("Alpha»]"));
        assertTrue(screen, screen.contains("[إزالة «Zed»]"));
        assertTrue(screen, screen.contains("تمت إزالة Alpha"));
        assertEquals(1, prefs().getAll().keySet().stream().filter(key -> key.startsWith("p_")).count());
    }
}

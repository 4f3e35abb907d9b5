/*
 * Runs an authenticated session from a paired PcClient and checks what the TV does with its
 * messages. Subtitles are shown and cleared, stay for their ttl up to a minute, and style values
 * are clamped or replaced. Unknown or wrongly authenticated computers are refused, and a replayed
 * frame or a closed connection ends the session, clearing connectedDevice and hiding the panel.
 */
package com.quarinix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSettings;

import pc.PcClient;
import unnamed.OverlayState;
import unnamed.SubtitleOverlay;

public class SessionTest extends TvTestBase {
    /**
     * Grants the overlay permission, pairs and resumes, and returns once the status shows the
     * connection to Laptop.
     */
    private PcClient connected() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        PcClient pc = paired("Laptop");
        assertEquals(Build.MODEL, pc.resume());
        await(() -> tv.texts().contains("متصل بـ Laptop — الترجمة شغالة"));
        return pc;
    }

    /**
     * Builds a subtitle message with speaker who, source text src and ttl in milliseconds.
     */
    private static JSONObject sub(String text, long ttl) throws Exception {
        return new JSONObject().put("t", "sub").put("text", text).put("who", "Ali").put("src", "hello").put("ttl", ttl);
    }

    /**
     * Looks only after the overlay separator, so the same text on the activity screen does not
     * count.
     */
    private boolean shown(String text) {
        String[] screen = tv.texts().split("---- overlay\n");
        return screen.length > 1 && screen[1].contains(text);
    }

    @Test
    public void subtitleIsShownThenClearedAndDisconnectClearsTheState() throws Exception {
        PcClient pc = connected();
        pc.send(sub("مرحبا", 0));
        await(() -> shown("مرحبا"));
        SubtitleOverlay overlay = tv.serviceController.get().overlayWindow;
        // The speaker is shown, the source line stays hidden until a style enables src, and the
        // text is not bold.
        assertEquals(View.VISIBLE, overlay.whoView.getVisibility());
        assertEquals("Ali", overlay.whoView.getText().toString());
        assertEquals(View.GONE, overlay.sourceView.getVisibility());
        assertNotEquals(Typeface.DEFAULT_BOLD, overlay.textView.getTypeface());
        pc.send(new JSONObject().put("t", "clear"));
        await(() -> overlay.panel.getVisibility() == View.GONE);

        pc.send(sub("ثانية", 0));
        await(() -> shown("ثانية"));
        // Closing the connection clears connectedDevice, hides the panel and returns the status to
        // ready.
        pc.close();
        await(() -> OverlayState.connectedDevice == null && overlay.panel.getVisibility() == View.GONE);
        assertTrue(tv.texts().contains("جاهز وفي انتظار الكمبيوتر"));
    }

    @Test
    public void subtitleHidesAfterItsTtlAndAtMostAfterAMinute() throws Exception {
        PcClient pc = connected();
        SubtitleOverlay overlay = tv.serviceController.get().overlayWindow;
        pc.send(sub("قصيرة", 2000));
        await(() -> shown("قصيرة"));
        // A ttl of 2000 ms hides the panel by 2300 ms.
        idleFor(2300);
        assertEquals(View.GONE, overlay.panel.getVisibility());
        // A ttl of 600000 ms is capped at a minute: the panel is still visible at 59000 ms and
        // gone at 60300.
        pc.send(sub("طويلة", 600000));
        await(() -> shown("طويلة"));
        idleFor(59000);
        assertEquals(View.VISIBLE, overlay.panel.getVisibility());
        idleFor(1300);
        assertEquals(View.GONE, overlay.panel.getVisibility());
    }

    @Test
    public void styleIsAppliedWithinItsBounds() throws Exception {
        PcClient pc = connected();
        pc.send(sub("نص", 0));
        await(() -> shown("نص"));
        // Out-of-range values are clamped: size 120 to 90, offset 99 to 45, bg -5 to 0, width 10
        // to 30, outline 50 to 10. #00ff00 gains full alpha as 0xFF00FF00, "red" for whoColor ends
        // as -11930, "neon" falls back to box, and top sets TOP gravity.
        pc.send(new JSONObject().put("t", "style").put("size", 120).put("pos", "top").put("offset", 99)
                .put("bg", -5).put("width", 10).put("outline", 50).put("color", "#00ff00")
                .put("whoColor", "red").put("bgStyle", "neon").put("src", true));
        SubtitleOverlay overlay = tv.serviceController.get().overlayWindow;
        // The style arrives over the socket, so the test waits for it to take effect before
        // reading the fields.
        await(() -> overlay.textSize == 90f);
        assertTrue(overlay.atTop);
        assertEquals(45, overlay.offset);
        assertEquals(0, overlay.bgAlpha);
        assertEquals(30, overlay.maxWidthPercent);
        assertEquals(10, overlay.outlineWidth);
        assertEquals(0xFF00FF00, overlay.textColor);
        assertEquals(0xFF00FF00, overlay.textView.getCurrentTextColor());
        assertEquals(-11930, overlay.whoColor);
        assertEquals("box", overlay.bgStyle);
        assertTrue(overlay.showSource);
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                ((WindowManager.LayoutParams) overlay.panel.getLayoutParams()).gravity);
    }

    @Test
    public void unpairedAndUnauthenticatedComputersAreRefused() throws Exception {
        // Clearing the pairings after pairing makes the resume meet an unknown id, refused with
        // "error: unknown".
        PcClient stranger = paired("Stranger");
        tv.serviceController.get().getSharedPreferences("pairings", 0).edit().clear().commit();
        try {
            stranger.resume();
            fail("resumed without a pairing");
        } catch (IOException refused) {
            assertEquals("error: unknown", refused.getMessage());
        }

        PcClient pc = paired("Laptop");
        // The computer's store file keeps the id given at pairing.
        Properties kept = new Properties();
        try (FileInputStream file = new FileInputStream(pc.store)) {
            kept.load(file);
        }
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        // A resume with a fresh key and nonce but a mac not derived from the pairing is refused
        // with code auth and leaves no connection.
        JSONObject answer = exchange(new JSONObject().put("t", "hello").put("v", 1).put("mode", "resume")
                        .put("id", kept.getProperty("id"))
                        .put("eph", Base64.getEncoder().encodeToString(PcClient.ecKeyPair().getPublic().getEncoded()))
                        .put("nonce", Base64.getEncoder().encodeToString(nonce)),
                new JSONObject().put("t", "auth").put("mac", Base64.getEncoder().encodeToString(new byte[32])));
        assertEquals("auth", answer.getString("code"));
        assertNull(OverlayState.connectedDevice);
    }

    @Test
    public void replayedFrameEndsTheSession() throws Exception {
        PcClient pc = connected();
        // The same sealed frame is sent twice: the first shows its text and the repeat ends the
        // session.
        byte[] frame = pc.seal(sub("مرة", 0));
        pc.sendRaw(frame);
        await(() -> shown("مرة"));
        pc.sendRaw(frame);
        await(() -> OverlayState.connectedDevice == null
                && tv.serviceController.get().overlayWindow.panel.getVisibility() == View.GONE);
    }
}

/*
 * Checks MainActivity's screen against OverlayState. It covers the status card's contents and when
 * its row is rebuilt, the pairing countdown and how the pairing window closes, the test subtitle,
 * and the overlay permission button. It also checks that the remote moves focus and that the
 * focused button grows to 1.03.
 */
package com.quarinix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import unnamed.OverlayState;

public class ScreenTest extends TvTestBase {
    @Test
    public void statusCardFollowsTheStateAndRedrawsOnlyOnChange() {
        // Child 1 is the status row; comparing its identity before and after a dispatch shows
        // whether the card was rebuilt.
        LinearLayout status = tv.activity.statusLayout;
        View row = status.getChildAt(1);
        // With nothing changed, a dispatch keeps the same row object.
        OverlayState.dispatch();
        idleFor(1000);
        assertSame(row, status.getChildAt(1));
        assertTrue(tv.texts().contains("إذن الظهور فوق التطبيقات: غير مفعّل"));

        OverlayState.connectedDevice = "Laptop";
        OverlayState.statusText = "تم الإقران مع Laptop";
        ShadowSettings.setCanDrawOverlays(true);
        // A new device, status text and permission together force a rebuild, so the row becomes a
        // different object.
        OverlayState.dispatch();
        idleFor(0);
        String screen = tv.texts();
        assertTrue(screen, screen.contains("متصل بـ Laptop — الترجمة شغالة"));
        assertTrue(screen, screen.contains("إذن الظهور فوق التطبيقات: مفعّل"));
        assertTrue(screen, screen.contains("عنوان الشاشة على الشبكة: "));
        assertTrue(screen, screen.contains("تم الإقران مع Laptop"));
        LinearLayout connected = (LinearLayout) status.getChildAt(1);
        assertNotSame(row, connected);
        // The connected row's first child has a GradientDrawable background in the activity's OK
        // color.
        assertEquals(tv.activity.OK,
                ((GradientDrawable) connected.getChildAt(0).getBackground()).getColor().getDefaultColor());

        // Without a service, the screen still reports the connection from connectedDevice; only
        // when that is null too does it show the starting text.
        OverlayState.service = null;
        tv.activity.refreshState();
        assertTrue(tv.texts().contains("متصل بـ Laptop"));
        OverlayState.connectedDevice = null;
        tv.activity.refreshState();
        assertTrue(tv.texts().contains("جاري التشغيل…"));
    }

    @Test
    public void pairingWindowCountsDownAndClosesOnCancelOrWhenTimeRunsOut() {
        tv.press("ok");
        idleFor(0);
        assertTrue(tv.texts().contains("وضع الإقران مفتوح"));
        // Opening pairing sets pairingUntil 180000 ms ahead; the 179000 lower bound allows for the
        // time passed since the press.
        long left = OverlayState.pairingUntil - System.currentTimeMillis();
        assertTrue(left > 179000 && left <= 180000);
        // 125500 ms left shows as 2:05, since 125 whole seconds is 2 minutes 5 seconds and the
        // half second is dropped.
        OverlayState.pairingUntil = System.currentTimeMillis() + 125500;
        OverlayState.dispatch();
        idleFor(0);
        assertTrue(tv.texts().contains("يُغلق تلقائيًا بعد 2:05"));
        // The cancel button has focus; ok cancels and focus returns to the pair button.
        assertTrue(tv.texts().contains("> [إلغاء الإقران]"));
        tv.press("ok");
        idleFor(0);
        assertTrue(tv.texts().contains("> [إقران كمبيوتر جديد]"));

        // 300 ms left shows 0:00; once the clock passes pairingUntil, a further second of looper
        // time closes the window.
        OverlayState.pairingUntil = System.currentTimeMillis() + 300;
        OverlayState.dispatch();
        idleFor(0);
        assertTrue(tv.texts().contains("يُغلق تلقائيًا بعد 0:00"));
        await(() -> System.currentTimeMillis() > OverlayState.pairingUntil);
        idleFor(1000);
        assertFalse(tv.texts().contains("إلغاء الإقران"));
        assertTrue(tv.texts().contains("> [إقران كمبيوتر جديد]"));
    }

    @Test
    public void testSubtitleAsksForThePermissionOrShowsForFiveSeconds() {
        // Without the permission, the button shows a message and adds no overlay window.
        button("عرض ترجمة تجريبية").performClick();
        idleFor(0);
        assertTrue(tv.texts().contains("فعّل إذن الظهور فوق التطبيقات أولًا"));
        assertTrue(TvStart.overlays().isEmpty());

        ShadowSettings.setCanDrawOverlays(true);
        button("عرض ترجمة تجريبية").performClick();
        idleFor(0);
        // The subtitle text sits under the overlay separator that TvStart.texts writes.
        assertTrue(tv.texts().contains("---- overlay\n  هذه ترجمة تجريبية"));
        // It stays for five seconds: still visible at 4800 ms, gone at 5300 ms.
        idleFor(4800);
        assertEquals(View.VISIBLE, TvStart.overlays().get(0).getVisibility());
        idleFor(500);
        assertEquals(View.GONE, TvStart.overlays().get(0).getVisibility());
    }

    @Test
    public void permissionButtonOpensTheSettingsPageAndGoesOnceGranted() {
        // The permission button opens the overlay settings page for this package's URI.
        button("تفعيل إذن الظهور فوق التطبيقات").performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
        assertEquals("package:com.quarinix.tv", opened.getDataString());

        // After the grant, one second of looper time is enough for the button to disappear.
        ShadowSettings.setCanDrawOverlays(true);
        idleFor(1000);
        assertNull(button("تفعيل إذن الظهور فوق التطبيقات"));
    }

    @Test
    public void remoteMovesFocusAndTheFocusedButtonGrows() {
        // Both scale checks wait 200 ms of looper time, so the focused button has reached 1.03.
        Button pair = button("إقران كمبيوتر جديد");
        idleFor(200);
        assertEquals(1.03f, pair.getScaleX(), 0.001f);
        tv.press("down");
        idleFor(200);
        Button permission = button("تفعيل إذن الظهور فوق التطبيقات");
        assertTrue(permission.isFocused());
        assertEquals(1.03f, permission.getScaleY(), 0.001f);
        // Losing focus returns the pair button to 1.0.
        assertEquals(1.0f, pair.getScaleX(), 0.001f);

        // A status redraw puts focus back on the pair button, even though the permission button
        // held it.
        OverlayState.statusText = "redraw";
        OverlayState.dispatch();
        idleFor(0);
        assertTrue(tv.texts().contains("> [إقران كمبيوتر جديد]"));
    }
}

/*
 * Checks that the launched app shows its title, status card, pairing steps and a focused pair
 * button, and that OverlayState holds the started service.
 */
package com.quarinix.tv;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.OverlayState;

public class LaunchTest extends TvTestBase {
    @Test
    public void launcherOpensTheScreenAndTheServiceStarts() {
        String screen = tv.texts();
        assertTrue(screen, screen.contains("ترجم لايف"));
        assertTrue(screen, screen.contains("الحالة"));
        assertTrue(screen, screen.contains("جاهز وفي انتظار الكمبيوتر"));
        assertTrue(screen, screen.contains("٤. تأكد إن الرقم المكوّن من ٦ أرقام نفسه على الجهازين ووافق."));
        assertTrue(screen, screen.contains("> [إقران كمبيوتر جديد]"));
        assertSame(tv.serviceController.get(), OverlayState.service);
    }
}

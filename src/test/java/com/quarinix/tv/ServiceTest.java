/*
 * Checks how the service is started and torn down. Boot broadcasts start it and other actions do
 * not. It runs in the foreground on channel run and holds a multicast lock. Destroying it clears
 * OverlayState.service, closes the session socket and the datagram socket, removes overlays and
 * releases the lock, and a relaunch brings the server's sockets back.
 */
package com.quarinix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.wifi.WifiManager;

import java.net.Socket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import pc.PcClient;
import unnamed.OverlayState;
import unnamed.PairingServer;

public class ServiceTest extends TvTestBase {
    @Test
    public void bootStartsTheServiceAndOtherActionsDoNot() {
        Application app = RuntimeEnvironment.getApplication();
        // Clears earlier starts so getNextStartedService sees only this test's.
        shadowOf(app).clearStartedServices();
        // A package-replaced action starts nothing.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(shadowOf(app).getNextStartedService());
        // Sent as a real broadcast, so the receiver is reached through the app's declared
        // registration; idleFor(0) delivers it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idleFor(0);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OverlayService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void serviceRunsInTheForegroundAndOnDestroyFreesEverything() throws Exception {
        OverlayService service = tv.serviceController.get();
        assertEquals("run", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel("run"));
        WifiManager.MulticastLock lock = service.multicastLock;
        assertTrue(lock.isHeld());
        ShadowSettings.setCanDrawOverlays(true);
        // An open session with a shown subtitle gives destroy a socket and an overlay to release.
        PcClient pc = paired("Laptop");
        pc.resume();
        pc.send(new JSONObject().put("t", "sub").put("text", "نص"));
        await(() -> !TvStart.overlays().isEmpty());
        Socket session = service.server.activeSocket;

        tv.serviceController.destroy();
        idleFor(0);
        assertNull(OverlayState.service);
        assertTrue(session.isClosed());
        assertTrue(TvStart.overlays().isEmpty());
        assertFalse(lock.isHeld());
        assertTrue(service.server.datagramSocket.isClosed());
        // A fresh activity and service are built; the test waits until the new server has opened
        // both sockets.
        tv.destroy();
        tv.launch();
        PairingServer again = tv.serviceController.get().server;
        await(() -> again.serverSocket != null && again.datagramSocket != null);
    }
}

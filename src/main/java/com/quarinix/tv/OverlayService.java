/*
 * Runs a foreground service that keeps a subtitle overlay window and a pairing server alive for as
 * long as the service lives. onCreate posts a minimum-importance notification and enters the
 * foreground. It then builds the overlay and the server around it, takes a Wi-Fi multicast lock so
 * broadcast discovery packets arrive, and starts a TCP listener thread and a UDP responder thread.
 * Finally it publishes itself in OverlayState.service and notifies listeners. onDestroy reverses
 * this: it clears the shared reference and turns server.running off. It then closes the listening,
 * datagram and active sockets to unblock those threads, removes the overlay panel on the overlay's
 * handler, and releases the lock.
 */
package com.quarinix.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;

import unnamed.Checks;
import unnamed.DeviceInfoSupplier;
import unnamed.ForegroundNotifier;
import unnamed.NetworkServerTask;
import unnamed.OverlayRemover;
import unnamed.OverlayState;
import unnamed.PairingServer;
import unnamed.PairingStore;
import unnamed.SubtitleOverlay;

public final class OverlayService extends Service {
    /**
     * Created in onCreate and handed to the pairing server. onDestroy posts the panel removal to
     * this overlay's own handler.
     */
    public SubtitleOverlay overlayWindow;
    public PairingServer server;
    /**
     * Null when the wifi system service is absent or is not a WifiManager, so onDestroy checks it
     * before releasing.
     */
    public WifiManager.MulticastLock multicastLock;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind to this service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String channelId = "run";
        // Notification channels exist only from API 26, so older releases skip creating one and
        // use the channel-less builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel(
                    channelId, "\u062a\u0631\u062c\u0645 \u0644\u0627\u064a\u0641", NotificationManager.IMPORTANCE_MIN));
        }
        Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, channelId)
                : new Notification.Builder(this))
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle("\u062a\u0631\u062c\u0645 \u0644\u0627\u064a\u0641")
                .setContentText("\u062c\u0627\u0647\u0632 \u0644\u0627\u0633\u062a\u0642\u0628\u0627\u0644 \u0627\u0644\u062a\u0631\u062c\u0645\u0629")
                .build();
        // From API 34 the foreground start goes through ForegroundNotifier. Older releases call
        // startForeground directly with notification id 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundNotifier.startForeground(this, notification);
        } else {
            startForeground(1, notification);
        }
        overlayWindow = new SubtitleOverlay(this);
        server = new PairingServer(new PairingStore(this), overlayWindow,
                new DeviceInfoSupplier(this, (byte) 1));
        Object wifiService = getApplicationContext().getSystemService("wifi");
        // The instanceof test leaves wifi null, instead of throwing, when the service is missing
        // or of another type.
        WifiManager wifi = wifiService instanceof WifiManager ? (WifiManager) wifiService : null;
        WifiManager.MulticastLock multicastLock = wifi != null ? wifi.createMulticastLock("tarjem") : null;
        if (multicastLock != null) {
            // With reference counting off, the single release in onDestroy frees the lock however
            // many times it was acquired.
            multicastLock.setReferenceCounted(false);
            // A failed acquire is ignored. The lock is still stored and released in onDestroy.
            try {
                multicastLock.acquire();
            } catch (Throwable e) {
            }
        }
        this.multicastLock = multicastLock;
        // Start the TCP pairing listener and the UDP discovery responder only once
        if (!server.running) {
            // The flag is set before the threads start, so both server loops see running as true
            // on their first check.
            server.running = true;
            Checks.startThread("tjl-tcp", new NetworkServerTask(server, (byte) 0));
            Checks.startThread("tjl-udp", new NetworkServerTask(server, (byte) 1));
        }
        // Listeners run by dispatch on the main thread can reach this service through the static
        // field from here on.
        OverlayState.service = this;
        OverlayState.dispatch();
    }

    @Override
    public void onDestroy() {
        // Cleared first, so code reading OverlayState.service stops finding this instance while it
        // shuts down.
        OverlayState.service = null;
        PairingServer pairingServer = server;
        // running must be false before the sockets close. When the close makes a blocked accept or
        // receive throw, the loops then exit instead of sleeping and rebinding.
        pairingServer.running = false;
        try {
            ServerSocket serverSocket = pairingServer.serverSocket;
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (Throwable e) {
        }
        try {
            DatagramSocket datagramSocket = pairingServer.datagramSocket;
            if (datagramSocket != null) {
                datagramSocket.close();
            }
        } catch (Throwable e) {
        }
        try {
            // Closing the session socket makes that connection's blocking reads throw, so its
            // SocketTask thread reaches its finally block.
            Socket sessionSocket = pairingServer.activeSocket;
            if (sessionSocket != null) {
                sessionSocket.close();
            }
        } catch (Throwable e) {
        }
        SubtitleOverlay subtitleOverlay = overlayWindow;
        // OverlayRemover action 0 removes the panel from the window manager and sets panel to
        // null, running on the overlay's handler thread.
        subtitleOverlay.handler.post(new OverlayRemover(subtitleOverlay, (byte) 0));
        try {
            WifiManager.MulticastLock lock = this.multicastLock;
            if (lock != null) {
                lock.release();
            }
        } catch (Throwable e) {
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system recreates the service after killing it.
        return START_STICKY;
    }

}

/*
 * Starts OverlayService once the device reports boot completion, picking the launch call by
 * platform version and swallowing any failure so the receiver always returns normally.
 */
package com.quarinix.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import unnamed.Checks;
import unnamed.ServiceLauncher;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other broadcast action returns without starting anything.
        if (!Checks.areEqual(action, "android.intent.action.BOOT_COMPLETED")) {
            return;
        }

        try {
            Intent serviceIntent = new Intent(context, OverlayService.class);
            // Android O restricts starting services from the background, so API 26 and later go
            // through the foreground-compatible launcher instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ServiceLauncher.startForegroundCompat(context, serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } catch (Throwable ignored) {
            // Failures to start the service are ignored.
        }
    }
}

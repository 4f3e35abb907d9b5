/*
 * Performs one of three commands, chosen by mode, each time execute is called: ending the pairing
 * window, opening it for three minutes, or showing a test subtitle. Every path changes shared
 * OverlayState and calls dispatch so listeners refresh.
 */
package unnamed;

import android.provider.Settings;

import com.quarinix.tv.OverlayService;

public final class CommandTask implements ButtonAction {
    public final byte mode;

    public CommandTask(byte mode) {
        this.mode = mode;
    }

    private final Object executeDelegate() {
        switch (this.mode) {
            case 0:
                // Zero makes every System.currentTimeMillis() < pairingUntil check false, so
                // pairing ends at once.
                OverlayState.pairingUntil = 0L;
                OverlayState.dispatch();
                return Sentinel.UNIT;
            case 1:
                // 180000 ms is three minutes. The UDP discovery reply reports pairing as true
                // until this moment passes.
                OverlayState.pairingUntil = System.currentTimeMillis() + 180000;
                OverlayState.dispatch();
                return Sentinel.UNIT;
            default:
                // Any mode other than 0 or 1 reaches this branch.
                OverlayService svc = OverlayState.service;
                SubtitleOverlay ov = svc != null ? svc.overlayWindow : null;
                // With no running service, no overlay, or no overlay permission, a status message
                // is set instead of a subtitle being posted.
                if (ov != null && Settings.canDrawOverlays(ov.context)) {
                    // The subtitle is posted to the overlay's handler with a 5000 ms duration.
                    ov.handler.post(new ShowSubtitleTask(ov,
                            "\u0647\u0630\u0647 \u062a\u0631\u062c\u0645\u0629 \u062a\u062c\u0631\u064a\u0628\u064a\u0629 \u2014 \u0644\u0648 \u0634\u0627\u064a\u0641\u0647\u0627 \u064a\u0628\u0642\u0649 \u0643\u0644 \u062d\u0627\u062c\u0629 \u062a\u0645\u0627\u0645 \u2713",
                            "",
                            "This is a test subtitle",
                            5000L));
                } else {
                    OverlayState.statusText = "\u0641\u0639\u0651\u0644 \u0625\u0630\u0646 \u0627\u0644\u0638\u0647\u0648\u0631 \u0641\u0648\u0642 \u0627\u0644\u062a\u0637\u0628\u064a\u0642\u0627\u062a \u0623\u0648\u0644\u064b\u0627";
                    OverlayState.dispatch();
                }
                return Sentinel.UNIT;
        }
    }

    @Override
    public Object execute() {
        return executeDelegate();
    }
}

/*
 * Runnable meant for the overlay's handler. Action 0 detaches the panel view from the window
 * manager and forgets it, and every other action calls hide on the overlay.
 */
package unnamed;

import android.widget.LinearLayout;

public final class OverlayRemover implements Runnable {
    public final byte action;
    public final SubtitleOverlay overlay;

    public OverlayRemover(SubtitleOverlay overlay, byte action) {
        this.action = action;
        this.overlay = overlay;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                LinearLayout panel = this.overlay.panel;
                if (panel != null) {
                    // A failing removeView is ignored, so panel is still set to null afterwards.
                    try {
                        this.overlay.windowManager.removeView(panel);
                    } catch (Throwable th) {
                    }
                }
                this.overlay.panel = null;
                return;
            case 1:
                this.overlay.hide();
                return;
            default:
                this.overlay.hide();
                return;
        }
    }
}

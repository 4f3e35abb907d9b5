/*
 * Shows one subtitle. PairingServer posts it to the overlay's handler for each "sub" frame. On
 * first use it builds the overlay panel (speaker, text and source lines), styles it and adds it to
 * the WindowManager, provided the overlay permission is granted. It then fills the views, fades
 * the panel in if hidden, and schedules the overlay's hideRunnable. It shares the panel, the three
 * views, the showWho and showSource flags, the handler and hideRunnable with SubtitleOverlay. If
 * the panel cannot be built, a status message is published and the subtitle is dropped.
 */
package unnamed;

import android.graphics.Color;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ShowSubtitleTask implements Runnable {
    public final SubtitleOverlay overlay;
    public final String text;
    public final String who;
    public final String source;
    public final long ttl;

    public ShowSubtitleTask(SubtitleOverlay overlay, String text, String who, String source, long ttl) {
        this.overlay = overlay;
        this.text = text;
        this.who = who;
        this.source = source;
        this.ttl = ttl;
    }

    @Override
    public final void run() {
        LinearLayout panel = overlay.panel;
        if (panel == null) {
            // Without overlay permission, the status text is updated and this subtitle is dropped.
            // panel stays null, so the next subtitle checks again.
            if (!Settings.canDrawOverlays(overlay.context)) {
                OverlayState.statusText = "إذن الظهور فوق التطبيقات غير مفعّل";
                OverlayState.dispatch();
                panel = null;
            } else {
                // Build the overlay panel lazily: speaker, subtitle text and source line.
                OutlineTextView whoView = new OutlineTextView(overlay.context);
                whoView.setGravity(Gravity.CENTER);
                whoView.setTextDirection(View.TEXT_DIRECTION_RTL);
                whoView.setVisibility(View.GONE);
                overlay.whoView = whoView;
                OutlineTextView textView = new OutlineTextView(overlay.context);
                textView.setGravity(Gravity.CENTER);
                textView.setTextDirection(View.TEXT_DIRECTION_RTL);
                textView.setLineSpacing(0.0f, 1.12f);
                overlay.textView = textView;
                TextView sourceView = new TextView(overlay.context);
                sourceView.setTextColor(0xFFCFD8DC);
                sourceView.setGravity(Gravity.CENTER);
                sourceView.setTextDirection(View.TEXT_DIRECTION_LTR);
                sourceView.setShadowLayer(4.0f, 0.0f, 1.0f, Color.BLACK);
                overlay.sourceView = sourceView;
                panel = new LinearLayout(overlay.context);
                panel.setOrientation(LinearLayout.VERTICAL);
                panel.setGravity(Gravity.CENTER);
                panel.setVisibility(View.GONE);
                panel.addView(whoView);
                panel.addView(textView);
                panel.addView(sourceView);
                // Style is applied before the panel is attached, so the panel first appears
                // already styled.
                overlay.applyStyle(panel);
                try {
                    overlay.windowManager.addView(panel, overlay.buildLayoutParams());
                    // The panel is stored only after addView succeeds. After a failure it stays
                    // null and the next subtitle retries the whole build.
                    overlay.panel = panel;
                } catch (Exception unused) {
                    OverlayState.statusText = "تعذّر عرض الترجمة فوق الشاشة";
                    OverlayState.dispatch();
                    panel = null;
                }
            }
        }
        if (panel != null) {
            TextView textView = overlay.textView;
            if (textView == null) {
                Checks.throwUninitialized("text");
                throw null;
            }
            textView.setText(text);
            OutlineTextView whoView = overlay.whoView;
            if (whoView == null) {
                Checks.throwUninitialized("who");
                throw null;
            }
            whoView.setText(who);
            // The speaker line is hidden when showWho is off or the speaker is blank. The source
            // line below follows the same rule with showSource.
            whoView.setVisibility((!overlay.showWho || Strings.isBlank(who)) ? View.GONE : View.VISIBLE);
            TextView sourceView = overlay.sourceView;
            if (sourceView == null) {
                Checks.throwUninitialized("source");
                throw null;
            }
            sourceView.setText(source);
            sourceView.setVisibility((!overlay.showSource || Strings.isBlank(source)) ? View.GONE : View.VISIBLE);
            // Cancels any pending hide, so an earlier subtitle's timer cannot hide this one early.
            overlay.handler.removeCallbacks(overlay.hideRunnable);
            // The fade-in runs only when the panel is hidden. A visible panel just has its text
            // replaced, without flicker.
            if (panel.getVisibility() != View.VISIBLE) {
                panel.setAlpha(0.0f);
                panel.setVisibility(View.VISIBLE);
                panel.animate().alpha(1.0f).setDuration(120L).start();
            }
            // Auto-hide after the requested time, at most one minute.
            if (ttl > 0) {
                // For example, a ttl of 5000 hides the panel after 5 s, while 90000 is capped to
                // 60000. A ttl of 0 or less leaves the panel up until a clear or the end of the
                // session.
                overlay.handler.postDelayed(overlay.hideRunnable, ttl > 60000 ? 60000L : ttl);
            }
        }
    }
}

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

    public ShowSubtitleTask(SubtitleOverlay subtitleOverlay, String str, String str2, String str3, long j) {
        this.overlay = subtitleOverlay;
        this.text = str;
        this.who = str2;
        this.source = str3;
        this.ttl = j;
    }

    @Override
    public final void run() {
        SubtitleOverlay z = this.overlay;
        String str = this.text;
        String str2 = this.who;
        String str3 = this.source;
        long j = this.ttl;
        LinearLayout w = z.panel;
        if (w == null) {
            if (!Settings.canDrawOverlays(z.context)) {
                OverlayState.statusText = "إذن الظهور فوق التطبيقات غير مفعّل";
                OverlayState.dispatch();
                w = null;
            } else {
                // Build the overlay panel lazily: speaker, subtitle text and source line.
                OutlineTextView whoView = new OutlineTextView(z.context);
                whoView.setGravity(Gravity.CENTER);
                whoView.setTextDirection(View.TEXT_DIRECTION_RTL);
                whoView.setVisibility(View.GONE);
                z.whoView = whoView;
                OutlineTextView textView = new OutlineTextView(z.context);
                textView.setGravity(Gravity.CENTER);
                textView.setTextDirection(View.TEXT_DIRECTION_RTL);
                textView.setLineSpacing(0.0f, 1.12f);
                z.textView = textView;
                TextView w2 = new TextView(z.context);
                w2.setTextColor(0xFFCFD8DC);
                w2.setGravity(Gravity.CENTER);
                w2.setTextDirection(View.TEXT_DIRECTION_LTR);
                w2.setShadowLayer(4.0f, 0.0f, 1.0f, Color.BLACK);
                z.sourceView = w2;
                w = new LinearLayout(z.context);
                w.setOrientation(LinearLayout.VERTICAL);
                w.setGravity(Gravity.CENTER);
                w.setVisibility(View.GONE);
                OutlineTextView outlineTextView = z.whoView;
                if (outlineTextView == null) {
                    Checks.throwUninitialized("who");
                    throw null;
                }
                w.addView(outlineTextView);
                OutlineTextView w4 = z.textView;
                if (w4 == null) {
                    Checks.throwUninitialized("text");
                    throw null;
                }
                w.addView(w4);
                TextView w5 = z.sourceView;
                if (w5 == null) {
                    Checks.throwUninitialized("source");
                    throw null;
                }
                w.addView(w5);
                z.applyStyle(w);
                try {
                    z.windowManager.addView(w, z.buildLayoutParams());
                    z.panel = w;
                } catch (Exception unused) {
                    OverlayState.statusText = "تعذّر عرض الترجمة فوق الشاشة";
                    OverlayState.dispatch();
                    w = null;
                }
            }
        }
        if (w != null) {
            TextView w6 = z.textView;
            if (w6 == null) {
                Checks.throwUninitialized("text");
                throw null;
            }
            w6.setText(str);
            TextView w7 = z.whoView;
            if (w7 == null) {
                Checks.throwUninitialized("who");
                throw null;
            }
            w7.setText(str2);
            OutlineTextView w8 = z.whoView;
            if (w8 == null) {
                Checks.throwUninitialized("who");
                throw null;
            }
            w8.setVisibility((!z.showWho || Strings.isBlank(str2)) ? View.GONE : View.VISIBLE);
            TextView w9 = z.sourceView;
            if (w9 == null) {
                Checks.throwUninitialized("source");
                throw null;
            }
            w9.setText(str3);
            TextView w10 = z.sourceView;
            if (w10 == null) {
                Checks.throwUninitialized("source");
                throw null;
            }
            w10.setVisibility((!z.showSource || Strings.isBlank(str3)) ? View.GONE : View.VISIBLE);
            z.handler.removeCallbacks(z.hideRunnable);
            if (w.getVisibility() != View.VISIBLE) {
                w.setAlpha(0.0f);
                w.setVisibility(View.VISIBLE);
                w.animate().alpha(1.0f).setDuration(120L).start();
            }
            // Auto-hide after the requested time, at most one minute.
            if (j > 0) {
                z.handler.postDelayed(z.hideRunnable, j > 60000 ? 60000L : j);
            }
        }
    }
}

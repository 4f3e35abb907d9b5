/*
 * Holds the look and placement of a subtitle panel drawn in a system overlay window; the panel
 * holds whoView, textView and sourceView. SettingsUpdater fills the style fields. applyStyle turns
 * them into padding, background, stroke, typefaces, colors and sizes. buildLayoutParams places the
 * window at the top or bottom edge, offset by a percentage of screen height. hide cancels pending
 * hideRunnable posts on the main-looper handler and fades the panel out.
 */
package unnamed;

import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/* On-screen subtitle overlay shown in a system window. */
public final class SubtitleOverlay {
    public LinearLayout panel;
    public OutlineTextView whoView;
    public OutlineTextView textView;
    public TextView sourceView;
    public boolean atTop;
    public boolean showSource;
    public final ContextWrapper context;
    public final Handler handler;
    public final WindowManager windowManager;
    public final OverlayRemover hideRunnable;
    public final SafeLazy fontCache;
    public float textSize;
    public int offset;
    public int bgAlpha;
    public int maxWidthPercent;
    public int textColor;
    public int whoColor;
    public String bgStyle;
    public int outlineWidth;
    public String fontName;
    public boolean showWho;

    public SubtitleOverlay(ContextWrapper context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        // "window" names the WindowManager service, so the cast holds.
        Object systemService = context.getSystemService("window");
        this.windowManager = (WindowManager) systemService;
        this.hideRunnable = new OverlayRemover(this, (byte) 1);
        DeviceInfoSupplier fontLoader = new DeviceInfoSupplier(this, (byte) 0);
        fontCache = new SafeLazy(fontLoader);
        // These defaults apply until SettingsUpdater overwrites them. textSize is in sp, and
        // offset and maxWidthPercent are percentages of the screen.
        textSize = 34.0F;
        offset = 7;
        bgAlpha = 65;
        maxWidthPercent = 80;
        textColor = Color.WHITE;
        whoColor = -11930;
        bgStyle = "box";
        outlineWidth = 3;
        fontName = "tajawal";
        showWho = true;
    }

    /* Parses a "#rrggbb" color, falling back to the given value. */
    public static int parseColor(String value, int fallback) {
        // Only # followed by exactly six hex digits is accepted, so #rgb, #aarrggbb and color
        // names fall back. For example, "#ff8800" parses and "orange" returns the fallback.
        Pattern pattern = Pattern.compile("#[0-9a-fA-F]{6}");
        if (pattern.matcher(value).matches()) {
            try {
                return Color.parseColor(value);
            } catch (Throwable e) {
                return fallback;
            }
        }
        return fallback;
    }

    /* Fades the panel out. */
    public final void hide() {
        View panel = this.panel;
        if (panel == null) {
            return;
        }
        // Cancels any pending post of hideRunnable on this handler before the 150 ms fade starts.
        handler.removeCallbacks(hideRunnable);
        panel.animate().alpha(0.0F).setDuration(150L).withEndAction(new ViewTask(panel, (byte) 1)).start();
    }

    public final WindowManager.LayoutParams buildLayoutParams() {
        // Band spans the full width and other styles wrap their content. The flags keep the window
        // from taking focus or touches, so input reaches whatever is beneath it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                Checks.areEqual(bgStyle, "band") ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.gravity = (atTop ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL;
        // y is measured from the chosen edge. A 1080-pixel-high screen with offset 7 gives 7560 /
        // 100 = 75 pixels after integer division.
        params.y = context.getResources().getDisplayMetrics().heightPixels * offset / 100;
        return params;
    }

    public final void applyStyle(LinearLayout layout) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Padding scales with text size: 34 * 0.45 * a scaledDensity of 2 is 30.6, truncated to
        // 30. The horizontal padding is twice that.
        int padding = (int) (textSize * 0.45F * metrics.scaledDensity);
        boolean band = Checks.areEqual(bgStyle, "band");
        int horizontalPadding = padding << 1;
        layout.setPadding(horizontalPadding, padding, horizontalPadding, padding);
        GradientDrawable background;
        // The outline style and a zero bgAlpha draw no background. Otherwise alpha is bgAlpha *
        // 255 / 100, so 65 gives 165; band has square corners and the other styles have corners
        // rounded by the padding.
        if (!Checks.areEqual(bgStyle, "outline") && bgAlpha != 0) {
            background = new GradientDrawable();
            background.setCornerRadius(band ? 0.0F : padding);
            background.setColor(Color.argb(bgAlpha * 255 / 100, 8, 10, 14));
        } else {
            background = null;
        }
        layout.setBackground(background);
        // Band forces the panel to the full screen width; other styles drop the minimum.
        layout.setMinimumWidth(band ? metrics.widthPixels : 0);
        boolean customFont = Checks.areEqual(fontName, "tajawal");
        float stroke;
        // Stroke is off only when the style is not outline and outlineWidth is 0 or less. Width 3
        // at density 2 gives 8.4 pixels, and each view is padded on both sides by the truncated
        // value, 8.
        if (!Checks.areEqual(bgStyle, "outline") && outlineWidth <= 0) {
            stroke = 0.0F;
        } else {
            stroke = outlineWidth * 1.4F * metrics.density;
        }
        for (OutlineTextView view : (List<OutlineTextView>) ListUtils.listOf(new OutlineTextView[]{whoView, textView})) {
            view.setStrokePx(stroke);
            int strokePadding = (int) stroke;
            view.setPadding(strokePadding, 0, strokePadding, 0);
            float size = textSize;
            // Shadow radius and downward offset scale with textSize: 5.1 and about 2 at 34.
            view.setShadowLayer(0.15F * size, 0.0F, size * 0.06F, -1728053248);
        }
        // The default font name selects faces from the lazily built map in fontCache, looked up
        // with MapAccess.getOrThrow. textView takes extra in outline style and bold otherwise,
        // while whoView always takes extra. Any other font name uses the system bold face.
        textView.setTypeface(customFont
                ? (Typeface) MapAccess.getOrThrow((Map) fontCache.getValue(), Checks.areEqual(bgStyle, "outline") ? "extra" : "bold")
                : Typeface.DEFAULT_BOLD);
        whoView.setTypeface(customFont
                ? (Typeface) MapAccess.getOrThrow((Map) fontCache.getValue(), "extra")
                : Typeface.DEFAULT_BOLD);
        textView.setTextColor(textColor);
        whoView.setTextColor(whoColor);
        // Sizes are in sp, so they follow the user's font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // whoView is 78% and sourceView 50% of the text size, and all three share textView's
        // maximum width of maxWidthPercent of the screen width.
        whoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize * 0.78F);
        textView.setMaxWidth(metrics.widthPixels * maxWidthPercent / 100);
        whoView.setMaxWidth(textView.getMaxWidth());
        sourceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize * 0.5F);
        sourceView.setMaxWidth(textView.getMaxWidth());
        // Visibility changes only while whoView has text; an empty whoView keeps whatever
        // visibility it had.
        if (whoView != null && whoView.getText().length() > 0) {
            whoView.setVisibility(showWho ? View.VISIBLE : View.GONE);
        }
    }
}

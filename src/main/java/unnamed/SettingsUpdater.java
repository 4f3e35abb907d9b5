/*
 * A Runnable that copies recognised keys from a JSON settings object onto a SubtitleOverlay. A key
 * that is missing or invalid keeps the overlay's current value. If the panel already exists, it is
 * restyled and given fresh window layout parameters. Because it updates views through the
 * WindowManager, it has to run on the UI thread that owns them.
 */
package unnamed;

import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.LinkedHashSet;

import org.json.JSONObject;

/* Applies a JSON settings object to the overlay and refreshes its layout. */
public final class SettingsUpdater
        implements Runnable {
    public final SubtitleOverlay overlay;
    public final JSONObject settings;

    public SettingsUpdater(SubtitleOverlay overlay, JSONObject settings) {
        this.overlay = overlay;
        this.settings = settings;
    }

    @Override
    public final void run() {
        SubtitleOverlay overlay = this.overlay;
        JSONObject settings = this.settings;

        // Size is read as a double and then clamped to 16..90, so 120 becomes 90 and 10 becomes
        // 16.
        overlay.textSize = ((float) settings.optDouble("size", overlay.textSize));
        float textSize = overlay.textSize;
        overlay.textSize =
                (textSize < 16.0F) ? 16.0F : ((textSize > 90.0F) ? 90.0F : textSize);

        String defaultPos = overlay.atTop ? "top" : "bottom";
        String positionValue = settings.optString("pos", defaultPos);
        // Any pos other than exactly "top", including a misspelling, puts the panel at the bottom.
        overlay.atTop = Checks.areEqual(positionValue, "top");

        // Each integer setting passes through Checks.clamp with its own bounds: offset 0 and 45,
        // bg 0 and 100, width 30 and 100, and outline 0 and 10.
        overlay.offset = Checks.clamp(settings.optInt("offset", overlay.offset), 0, 45);
        overlay.bgAlpha = Checks.clamp(settings.optInt("bg", overlay.bgAlpha), 0, 100);
        overlay.maxWidthPercent =
                Checks.clamp(settings.optInt("width", overlay.maxWidthPercent), 30, 100);
        overlay.showSource = settings.optBoolean("src", overlay.showSource);

        // optString without a default never returns null. A missing color therefore gives text
        // that parseColor rejects, and the current color is kept.
        String colorValue = settings.optString("color");
        colorValue.getClass(); // requireNonNull

        overlay.textColor = SubtitleOverlay.parseColor(colorValue, overlay.textColor);

        String whoColorValue = settings.optString("whoColor");
        whoColorValue.getClass(); // requireNonNull

        overlay.whoColor = SubtitleOverlay.parseColor(whoColorValue, overlay.whoColor);

        String bgStyleRaw = settings.optString("bgStyle", overlay.bgStyle);
        // bgStyle is taken only if it is box, outline or band; any other value keeps the current
        // style.
        String[] validBgStyles = new String[]{"box", "outline", "band"};

        LinkedHashSet validStyleSet = new LinkedHashSet(5);

        for (int i = 0; i < 3; ++i) {
            validStyleSet.add(validBgStyles[i]);
        }

        String bgStyle = validStyleSet.contains(bgStyleRaw) ? bgStyleRaw : null;
        overlay.bgStyle = (bgStyle == null) ? overlay.bgStyle : bgStyle;

        overlay.outlineWidth = Checks.clamp(settings.optInt("outline", overlay.outlineWidth), 0, 10);

        String fontValue = settings.optString("font", overlay.fontName);
        fontValue.getClass(); // requireNonNull

        overlay.fontName = fontValue;
        overlay.showWho = settings.optBoolean("who", overlay.showWho);

        LinearLayout panel = overlay.panel;
        // With no panel yet only the fields change; applyStyle and buildLayoutParams read them
        // when they next run.
        if (panel != null) {
            overlay.applyStyle(panel);
            WindowManager wm = overlay.windowManager;
            WindowManager.LayoutParams params = overlay.buildLayoutParams();
            wm.updateViewLayout(panel, params);
        }
    }
}

package com.quarinix.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import keystore.AndroidKeyStoreStub;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start: plays Android's part for the TV app under Robolectric. It opens the launcher's
 * activity, creates the service that the activity starts, keeps the main looper's clock in step
 * with real time, takes remote keys from standard input (up, down, ok), grants the overlay
 * permission when the app opens its settings page, prints the screen's texts when they change and
 * writes the screen with any overlay window on top to a PNG (-Dtv.png, default target/tv.png).
 * It ends when its input ends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class TvStart {
    public ActivityController<MainActivity> activityController;
    public ServiceController<OverlayService> serviceController;
    public MainActivity activity;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(TvStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String png = System.getProperty("tv.png", "target/tv.png");
        BlockingQueue<String> keys = new LinkedBlockingQueue<>();
        Thread remote = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    keys.add(line.trim());
                }
            } catch (Exception ignored) {
            }
            keys.add("end");
        });
        remote.setDaemon(true);
        launch();
        remote.start();
        String shown = "";
        Bitmap drawn = null;
        long clock = Clock.systemUTC().millis();
        long drawnAt = 0;
        for (String key = ""; !key.equals("end"); key = String.valueOf(keys.poll(50, TimeUnit.MILLISECONDS))) {
            press(key);
            long now = Clock.systemUTC().millis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            String texts = texts();
            if (!texts.equals(shown)) {
                shown = texts;
                System.out.println(texts);
            }
            // The picture is checked twice a second and written when it differs.
            if (now - drawnAt >= 500) {
                drawnAt = now;
                Bitmap picture = screenshot();
                if (drawn == null || !picture.sameAs(drawn)) {
                    drawn = picture;
                    try (OutputStream file = new FileOutputStream(png)) {
                        picture.compress(Bitmap.CompressFormat.PNG, 100, file);
                    }
                }
            }
        }
        destroy();
    }

    /* The launcher opens the app; the activity starts the service, which the system then creates. */
    public void launch() {
        AndroidKeyStoreStub.install();
        // A TV is driven with the remote's keys, so its windows are not in touch mode.
        ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(false);
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activityController = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = activityController.get();
        serviceController = Robolectric.buildService(OverlayService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /* A remote key: up and down move the focus as the system does, ok presses the focused view. */
    public void press(String key) {
        View focus = activity.getWindow().getDecorView().findFocus();
        if (focus != null && (key.equals("up") || key.equals("down"))) {
            int direction = key.equals("up") ? View.FOCUS_UP : View.FOCUS_DOWN;
            View next = focus.focusSearch(direction);
            if (next != null) {
                next.requestFocus(direction);
            }
        } else if (key.equals("ok")) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        }
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (opened != null && Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(opened.getAction())) {
            ShadowSettings.setCanDrawOverlays(true);
            System.out.println("(settings: overlay permission granted for " + opened.getData() + ")");
        }
    }

    /* The overlay windows that the app has added (TYPE_APPLICATION_OVERLAY). */
    public static List<View> overlays() {
        List<View> found = new ArrayList<>();
        WindowManager wm = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                found.add(view);
            }
        }
        return found;
    }

    /* The texts shown, top to bottom: buttons in brackets, the focused one marked with '>'. */
    public String texts() {
        StringBuilder out = new StringBuilder("---- screen\n");
        collect(activity.getWindow().getDecorView(), out);
        for (View overlay : overlays()) {
            if (overlay.getVisibility() == View.VISIBLE) {
                out.append("---- overlay\n");
                collect(overlay, out);
            }
        }
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f) {
            return;
        }
        if (view instanceof Button) {
            out.append(view.isFocused() ? "> [" : "  [").append(((Button) view).getText()).append("]\n");
        } else if (view instanceof TextView) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /* The activity's window with each overlay window drawn where its gravity and offset put it. */
    public Bitmap screenshot() {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (View overlay : overlays()) {
            if (overlay.getVisibility() == View.VISIBLE) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
                Rect at = new Rect();
                Gravity.apply(params.gravity, overlay.getWidth(), overlay.getHeight(),
                        new Rect(0, 0, root.getWidth(), root.getHeight()), params.x, params.y, at);
                canvas.save();
                canvas.translate(at.left, at.top);
                overlay.draw(canvas);
                canvas.restore();
            }
        }
        return bitmap;
    }

    /* The system stops the service and closes the activity. */
    public void destroy() {
        serviceController.destroy();
        activityController.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Wraps one of three small jobs behind a single get call, chosen by a byte tag and run against a
 * stored target object. PairingServer calls get on its device-name variant when it builds the
 * offer and ready messages. It also gives each PendingPairing a socket-closing variant built from
 * the pairing connection's socket.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;

import com.quarinix.tv.OverlayService;

import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * kind 0 loads the bundled fonts, kind 1 gives the device's name, any other value closes the socket.
 */
public final class DeviceInfoSupplier implements ButtonAction {
    /**
     * Selects the branch in get, and with it the type that target must have: SubtitleOverlay for
     * 0, OverlayService for 1, and Socket for any other value. A target of the wrong type fails
     * with ClassCastException.
     */
    public final byte kind;
    public final Object target;

    /**
     * Always builds the socket-closing variant, kind 2, with the socket as target. The server
     * argument is not stored.
     */
    public DeviceInfoSupplier(PairingServer pairingServer, Socket socket) {
        this.kind = 2;
        this.target = socket;
    }

    @Override
    public final Object execute() {
        // execute and get do the same work, so a ButtonAction caller gets the same result as a
        // direct get call.
        return get();
    }

    public final Object get() {
        switch (kind) {
            case 0: {
                // Loads the bundled fonts, falling back to the default bold face.
                Context context = ((SubtitleOverlay) target).context;
                Object bold;
                try {
                    bold = Typeface.createFromAsset(context.getAssets(), "fonts/Tajawal-Bold.ttf");
                } catch (Throwable e) {
                    bold = new FailedResult(e);
                }
                // A failed load becomes a FailedResult and is then replaced by
                // Typeface.DEFAULT_BOLD, so the map always holds two usable typefaces.
                Object boldFace = bold instanceof FailedResult ? Typeface.DEFAULT_BOLD : bold;
                Pair boldEntry = new Pair("bold", boldFace);
                Object extra;
                try {
                    extra = Typeface.createFromAsset(context.getAssets(), "fonts/Tajawal-ExtraBold.ttf");
                } catch (Throwable e) {
                    extra = new FailedResult(e);
                }
                Object extraFace = extra instanceof FailedResult ? Typeface.DEFAULT_BOLD : extra;
                Pair extraEntry = new Pair("extra", extraFace);
                Pair[] entries = new Pair[2];
                entries[0] = boldEntry;
                entries[1] = extraEntry;
                // LinkedHashMap keeps insertion order, so "bold" comes before "extra" when the map
                // is iterated.
                Map map = new LinkedHashMap<>(3);
                for (int i = 0; i < 2; i++) {
                    Pair entry = entries[i];
                    map.put(entry.first, entry.second);
                }
                return map;
            }
            case 1: {
                Context service = (OverlayService) target;
                // The global device_name setting is read only on API 25 (N_MR1) and newer. Older
                // versions fall through to Build.MODEL.
                String string = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 ?
 Settings.Global.getString(service.getContentResolver(), "device_name") : null;
                // A missing or blank name also falls back to Build.MODEL, so the result is never
                // blank because of the setting.
                if (string == null || Strings.isBlank(string)) {
                    string = null;
                }
                return string == null ? Build.MODEL : string;
            }
            default:
                // Errors from close are swallowed, and the branch reports Sentinel.UNIT as its
                // no-value result.
                try {
                    ((Socket) target).close();
                } catch (Throwable ignored) {
                }
                return Sentinel.UNIT;
        }
    }

    public DeviceInfoSupplier(Object obj, byte b) {
        this.kind = b;
        this.target = obj;
    }
}

/*
 * Process-wide state shared by the service, network threads and UI. Fields written from background
 * threads are volatile, and dispatch moves listener execution onto the main looper.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.quarinix.tv.OverlayService;

import java.util.ArrayList;

public abstract class OverlayState {
    public static volatile OverlayService service;
    public static volatile PendingPairing pending;
    public static volatile long pairingUntil;
    public static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds ButtonAction listeners. TaskDispatcher iterates a snapshot taken through
     * CollectionUtils.snapshot.
     */
    public static final ArrayList listeners = new ArrayList();
    public static volatile String statusText = "";
    public static volatile String connectedDevice;

    /**
     * Each call posts a new TaskDispatcher, so every call reruns all listeners.
     */
    public static void dispatch() {
        TaskDispatcher disp = new TaskDispatcher();
        handler.post(disp);
    }

    /**
     * Drops any pending pairing and ends the pairing window only when state is true. It then sets
     * the status text and notifies listeners.
     */
    public static void resetState(boolean state, String str) {
        pending = null;
        if (state) pairingUntil = 0L;
        statusText = str;
        dispatch();
    }
}

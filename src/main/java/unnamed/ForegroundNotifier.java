package unnamed;

import android.app.Notification;

import com.quarinix.tv.OverlayService;

public abstract class ForegroundNotifier {
    public static void startForeground(OverlayService service, Notification notification) {
        // Notification id 1 must be non-zero. 1073741824 is FOREGROUND_SERVICE_TYPE_SPECIAL_USE.
        service.startForeground(1, notification, 1073741824);
    }
}

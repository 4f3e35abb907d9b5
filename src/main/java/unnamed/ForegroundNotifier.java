/*
 * Promotes the overlay service to the foreground with notification id 1 and the special-use
 * service type.
 */
package unnamed;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import com.quarinix.tv.OverlayService;

public abstract class ForegroundNotifier {
    public static void startForeground(OverlayService service, Notification notification) {
        // Notification id 1 must be non-zero.
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}

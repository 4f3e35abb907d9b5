/*
 * Starts the intent as a foreground service through the given context.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public abstract class ServiceLauncher {
    public static void startForegroundCompat(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}

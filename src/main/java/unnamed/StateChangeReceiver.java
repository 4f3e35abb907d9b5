package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.quarinix.tv.MainActivity;

/**
 * kind 0 redraws the activity's state, any other value opens the system page that grants this
 * package the overlay permission.
 */
public final class StateChangeReceiver implements ButtonAction {
    public final MainActivity activity;
    public final byte kind;

    public StateChangeReceiver(MainActivity activity, byte kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public Object execute() {
        if (this.kind == 0) {
            this.activity.refreshState();
        } else {
            this.activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + this.activity.getPackageName())));
        }
        return Sentinel.UNIT;
    }
}

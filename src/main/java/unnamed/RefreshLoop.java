/*
 * Calls refreshState once a second by reposting itself on the activity's handler after each run.
 * It keeps repeating until it is removed from that handler.
 */
package unnamed;

import com.quarinix.tv.MainActivity;

public final class RefreshLoop implements Runnable {
    public final MainActivity activity;

    public RefreshLoop(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        mainActivity.refreshState();
        mainActivity.handler.postDelayed(this, 1000L);
    }
}

package unnamed;

import android.view.View;

/**
 * kind 0 moves focus to the view, any other value hides it (GONE).
 */
public final class ViewTask implements Runnable {
    public final View view;
    public final byte kind;

    public ViewTask(View view, byte kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (this.kind == 0) {
            this.view.requestFocus();
        } else {
            this.view.setVisibility(View.GONE);
        }
    }
}

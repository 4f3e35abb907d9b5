package unnamed;

import android.view.View;

import com.quarinix.tv.MainActivity;

/* Runs the button's action when it is clicked, or pressed with the remote's OK key. */
public final class ButtonClickListener implements View.OnClickListener {
    public final ButtonAction action;
    public final MainActivity activity;

    public ButtonClickListener(ButtonAction action, MainActivity activity) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        this.action.execute();
    }
}

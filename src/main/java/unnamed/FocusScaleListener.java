/*
 * Scales a view to 103% when it gains focus and back to 100% when it loses focus, animating over
 * 120 ms.
 */
package unnamed;

import android.view.View;

public final class FocusScaleListener implements View.OnFocusChangeListener {

    @Override
    public final void onFocusChange(View v, boolean focus) {
        v.animate().scaleX(focus ? 1.03f : 1.0f).scaleY(focus ? 1.03f : 1.0f).setDuration(120L).start();
    }
}

/*
 * A TextView that draws an outline when strokePx is positive. It draws the text layout once
 * stroked in black at twice the stroke width, then draws the normal text over it.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.widget.TextView;

public final class OutlineTextView extends TextView {
    public float strokePx;

    public OutlineTextView(Context context) {
        super(context);
    }

    public final float getStrokePx() {
        return this.strokePx;
    }

    @Override
    public final void onDraw(Canvas cv) {
        Layout layout = getLayout();
        // With no positive stroke, or before a layout exists, the view draws normally.
        if (!(this.strokePx > 0.0f) || layout == null) {
            super.onDraw(cv);
            return;
        } else {
            // Draw a black outline pass under the regular text
            Paint paint = layout.getPaint();
            int savedColor = paint.getColor();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // The stroke is centred on the glyph edge, so doubling it leaves strokePx showing
            // outside the fill. For example, 3 px gives a 6 px stroke.
            paint.setStrokeWidth(this.strokePx * 2.0f);
            paint.setColor(Color.BLACK);
            cv.save();
            // Uses the same padding offset TextView applies to its layout, so the outline lines up
            // with the filled text.
            cv.translate((float) getCompoundPaddingLeft(), (float) getExtendedPaddingTop());
            layout.draw(cv);
            cv.restore();
            // The layout's paint is reused by super.onDraw, so style, width and colour are put
            // back before the normal pass.
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0.0f);
            paint.setColor(savedColor);
            super.onDraw(cv);
            return;
        }
    }

    public final void setStrokePx(float value) {
        this.strokePx = value;
    }
}

/*
 * Custom view that draws a filled rectangle over its whole area, outlined by a 1dp stroke. The
 * fill starts white and the frame black; setColor and setFrameColor change them. onSizeChanged
 * keeps the rectangle matched to the view size.
 */
package yo.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.android.DimenUtils;

public class ColorBoxView extends View {
    private Paint framePaint;
    private Paint fillPaint;
    private Rect bounds;

    public ColorBoxView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initPaints();
    }

    private void initPaints() {
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setColor(0xff000000);
        p.setStrokeWidth(DimenUtils.dpToPx(getContext(), 1));
        framePaint = p;

        p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xffffffff);
        fillPaint = p;

        // Empty until the first size change, so nothing shows before layout.
        bounds = new Rect(0, 0, 0, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The fill is drawn first so the frame lands on top of it.
        canvas.drawRect(bounds, fillPaint);
        canvas.drawRect(bounds, framePaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        bounds = new Rect(0, 0, w, h);
    }

    public void setColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setFrameColor(int color) {
        // Unlike setColor this does not invalidate, so the new colour shows only at the next
        // redraw.
        framePaint.setColor(color);
    }
}

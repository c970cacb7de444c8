/*
 * Draws a rectangle centred on the given point, sized from a child rect or from an anchor's
 * bounds. The size is kept as a rect centred on the origin, which recalculateBounds rebuilds after
 * each size change. draw shifts that rect by the point and grows each side by the stroke width.
 * With fillWidth the width is Integer.MAX_VALUE, so the rectangle spans as wide as an int allows.
 */
package app.shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.anchor.Anchor;

/**
 * Draws a rectangle.
 */
public class RectShape implements Shape {
    private int width = 0;

    private int height = 0;

    private Rect bounds;

    private boolean fillWidth;

    private boolean autoSize = true;

    private int strokeWidth;

    /**
     * Instantiates a new RectShape.
     *
     * @param childBounds bounds whose height (and width unless fillWidth) are used
     * @param fillWidth   if true, the width is Integer.MAX_VALUE
     */
    public RectShape(Rect childBounds, boolean fillWidth) {
        this.fillWidth = fillWidth;
        this.height = childBounds.height();

        if (fillWidth) {
            this.width = Integer.MAX_VALUE;
        } else {
            this.width = childBounds.width();
        }

        recalculateBounds();
    }

    private void recalculateBounds() {
        // Each side is halved separately, so width 10 and height 7 give left -5, top -3, right 5
        // and bottom 3, making odd sizes one pixel smaller.
        bounds = new Rect(
                -width / 2,
                -height / 2,
                width / 2, height / 2);
    }

    @Override
    public void draw(Canvas canvas, Paint arrowPaint, int x, int y) {
        // Rect.isEmpty is true when the width or height is not positive, so a child with zero
        // height draws nothing.
        if (!bounds.isEmpty()) {
            canvas.drawRect(
                    bounds.left + x - strokeWidth,
                    bounds.top + y - strokeWidth,
                    bounds.right + x + strokeWidth,
                    bounds.bottom + y + strokeWidth,
                    arrowPaint);
        }
    }

    @Override
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    @Override
    public void updateBounds(Anchor tipAnchor) {
        if (autoSize) {
            Rect bounds = tipAnchor.getBounds();
            height = bounds.height();
            if (fillWidth) {
                width = Integer.MAX_VALUE;
            } else {
                width = bounds.width();
            }

            recalculateBounds();
        }
    }

    @Override
    public int getHeight() {
        return height;
    }
}

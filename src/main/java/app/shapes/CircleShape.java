/*
 * Draws a circle centred on the given point. The radius comes from the constructor or from half
 * the longer side of an anchor's bounds. While autoSize is true, updateBounds recomputes the
 * radius from the anchor; autoSize starts true and no method here changes it. The stroke width
 * enlarges only the drawn radius, not getHeight.
 */
package app.shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.anchor.Anchor;

/**
 * Draws a circle.
 */
public class CircleShape implements Shape {
    /**
     * Radius of the circle.
     */
    private int radius;

    private boolean autoSize = true;

    private int strokeWidth;

    /**
     * Instantiates a new CircleShape.
     *
     * @param radius radius of the circle
     */
    public CircleShape(int radius) {
        this.radius = radius;
    }

    public static int halfLargerSide(Rect bounds) {
        int width = bounds.width();
        int height = bounds.height();
        int longSide = Math.max(width, height);
        // Integer division truncates, so bounds of 30 by 21 give 30 / 2 = 15, and a side of 21
        // would give 10.
        return longSide / 2;
    }

    public CircleShape(Rect childBounds) {
        this(halfLargerSide(childBounds));
    }

    public CircleShape(Anchor tipAnchor) {
        this(tipAnchor.getBounds());
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int toX, int toY) {
        // A zero or negative radius draws nothing, even when a stroke width is set.
        if (radius > 0) {
            canvas.drawCircle(toX, toY, radius + strokeWidth, paint);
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
            radius = halfLargerSide(bounds);
        }
    }

    @Override
    public int getHeight() {
        return radius * 2;
    }
}

/*
 * Draws an oval centred on the given point that is twice as wide as it is tall. Its size comes
 * from the constructor or, while autoSize is true, from half the longer side of an anchor's bounds
 * in updateBounds. getHeight returns size without the stroke width.
 */
package app.shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import app.anchor.Anchor;

/**
 * Draws an oval.
 */
public class OvalShape implements Shape {
    /**
     * Size of the oval.
     */
    private int size;

    private boolean autoSize = true;

    private int strokeWidth;

    /**
     * Instantiates a new OvalShape.
     *
     * @param size size of the oval
     */
    public OvalShape(int size) {
        this.size = size;
    }

    /**
     * A 40 by 10 rect gives a size of 20 through halfLargerSide.
     */
    public OvalShape(Rect childBounds) {
        this(halfLargerSide(childBounds));
    }

    public OvalShape(Anchor tipAnchor) {
        this(tipAnchor.getBounds());
    }

    /**
     * Integer division truncates, so a longer side of 21 yields 10.
     */
    public static int halfLargerSide(Rect bounds) {
        int width = bounds.width();
        int height = bounds.height();
        int longSide = Math.max(width, height);
        return longSide / 2;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int toX, int toY) {
        if (size > 0) {
            // Half-width is size + strokeWidth, half-height is half of that.
            float leftX = toX - size - strokeWidth;
            // Example: toX 100, toY 50, size 20 and stroke 2 give s = 22, so left is 78, right
            // 122, top 39 and bottom 61.
            float topY = toY - (size + strokeWidth) / 2f;
            float rightX = toX + size + strokeWidth;
            float bottomY = topY + size + strokeWidth;
            canvas.drawOval(new RectF(
                leftX,
                topY,
                rightX,
                bottomY), paint);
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
            size = halfLargerSide(bounds);
        }
    }

    @Override
    public int getHeight() {
        // This equals the drawn height only when strokeWidth is 0.
        return size;
    }
}

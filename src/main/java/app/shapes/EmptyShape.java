/*
 * Shape that ignores every call: draw, stroke width and bounds updates do nothing, and getHeight
 * reports 0. Callers can use it where a Shape is required but nothing should appear.
 */
package app.shapes;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.anchor.Anchor;

/**
 * This no-op shape has no size nor contours.
 */
public class EmptyShape implements Shape {
    @Override
    public void draw(Canvas canvas, Paint highlightPaint, int toX, int toY) {
    }

    @Override
    public void setStrokeWidth(int strokeWidth) {
    }

    @Override
    public void updateBounds(Anchor childArrow) {
    }

    @Override
    public int getHeight() {
        return 0;
    }
}

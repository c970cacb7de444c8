/*
 * Contract for shapes that draw at a point, take a stroke width, resize from an anchor and report
 * their height.
 */
package app.shapes;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.anchor.Anchor;

public interface Shape {
    void draw(Canvas canvas, Paint paint, int x, int y);
    void setStrokeWidth(int strokeWidth);
    void updateBounds(Anchor childArrow);
    int getHeight();
}

/*
 * Contract for something on screen that reports a bounds rectangle and a centre point.
 */
package app.anchor;

import android.graphics.Point;
import android.graphics.Rect;

public interface Anchor {
    Rect getBounds();

    Point getCenter();
}

/*
 * Anchor backed by a View; bounds and centre are in window coordinates taken from
 * getLocationInWindow on each call.
 */
package app.anchor;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public class ViewAnchor implements Anchor {
    private final View view;

    public ViewAnchor(View view) {
        this.view = view;
    }

    @Override
    public Rect getBounds() {
        int[] viewLocation = new int[2];
        view.getLocationInWindow(viewLocation);

        int xStart = viewLocation[0];
        int yStart = viewLocation[1];

        // Uses the measured size, while getCenter uses the laid-out width and height, so the two
        // can disagree between measure and layout.
        return new Rect(xStart, yStart, xStart + view.getMeasuredWidth(), yStart + view.getMeasuredHeight());
    }

    @Override
    public Point getCenter() {
        int[] anchorLocation = new int[2];
        view.getLocationInWindow(anchorLocation);

        int centerX = anchorLocation[0] + view.getWidth() / 2;
        int centerY = anchorLocation[1] + view.getHeight() / 2;

        return new Point(centerX, centerY);
    }
}

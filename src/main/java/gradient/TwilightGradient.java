/*
 * Four points at keys -12, -5, 0 and 5 whose values increase at each step; no point lies beyond
 * key 5.
 */
package gradient;

import color.ColorInterpolator;
import interpolation.Point2;

/**
 * Color interpolator for twilight gradient.
 */
public final class TwilightGradient extends ColorInterpolator {
    public TwilightGradient() {
        super(new Point2[] {
                new Point2(-12.0F, 2105376),
                new Point2(-5.0F, 4210752),
                new Point2(0.0F, 8421504),
                new Point2(5.0F, 11322326)
        });
    }
}

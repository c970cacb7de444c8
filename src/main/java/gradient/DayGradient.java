/*
 * Passes three key/value points to the superclass: keys rise from -12 to 9 while values fall from
 * 1.25 to 0.75.
 */
package gradient;

import interpolation.LinearInterpolator2;
import interpolation.Point2;

/**
 * Value interpolator for day gradient.
 */
public final class DayGradient extends LinearInterpolator2 {
    public DayGradient() {
        super(new Point2[] {
                new Point2(-12.0F, 1.25F),
                new Point2(4.0F, 1.0F),
                new Point2(9.0F, 0.75F)
        });
    }
}

/*
 * Three points with ascending keys 0, 8 and 25; the value rises from 0.37 to 0.5, and the last two
 * points share 0.5.
 */
package gradient;

import interpolation.LinearInterpolator2;
import interpolation.Point2;

/**
 * Value interpolator for dusk gradient.
 */
public final class DuskGradient extends LinearInterpolator2 {
    public DuskGradient() {
        super(new Point2[] {
                new Point2(0.0F, 0.37F),
                new Point2(8.0F, 0.5F),
                new Point2(25.0F, 0.5F)
        });
    }
}

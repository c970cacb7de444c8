/*
 * Three points: the value goes from 0 at key -1 to 0.8 at key 0, then to 1.0 at key 25.
 */
package gradient;

import interpolation.LinearInterpolator2;
import interpolation.Point2;

/**
 * Value interpolator for night gradient.
 */
public final class NightGradient extends LinearInterpolator2 {
    public NightGradient() {
        super(new Point2[] {
                new Point2(-1.0F, 0.0F),
                new Point2(0.0F, 0.8F),
                new Point2(25.0F, 1.0F)
        });
    }
}

/*
 * Four points with ascending keys; keys 1 and 4.5 share the value 0.8, between 0 at key -2 and 1.0
 * at key 8.
 */
package gradient;

import interpolation.LinearInterpolator2;
import interpolation.Point2;

/**
 * Value interpolator for noon gradient.
 */
public final class NoonGradient extends LinearInterpolator2 {
    public NoonGradient() {
        super(new Point2[] {
                new Point2(-2.0F, 0.0F),
                new Point2(1.0F, 0.8F),
                new Point2(4.5F, 0.8F),
                new Point2(8.0F, 1.0F)
        });
    }
}

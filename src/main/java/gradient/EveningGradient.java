/*
 * Same first point as DayGradient, (-12, 1.25), but keeps 1.15 at key 4 and drops to 0.5 at key 9.
 */
package gradient;

import interpolation.LinearInterpolator2;
import interpolation.Point2;

/**
 * Value interpolator for evening gradient.
 */
public final class EveningGradient extends LinearInterpolator2 {
    public EveningGradient() {
        super(new Point2[] {
                new Point2(-12.0F, 1.25F),
                new Point2(4.0F, 1.15F),
                new Point2(9.0F, 0.5F)
        });
    }
}

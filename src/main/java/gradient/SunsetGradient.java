/*
 * Six points with keys from -1 to 25; the last three, at keys 5, 12 and 25, carry the same value,
 * 16777215.
 */
package gradient;

import color.ColorInterpolator;
import interpolation.Point2;

/**
 * Color interpolator for sunset gradient.
 */
public final class SunsetGradient extends ColorInterpolator {
    public SunsetGradient() {
        super(new Point2[] {
                new Point2(-1.0F, 16777164),
                new Point2(2.5F, 16774042),
                new Point2(4.0F, 16775096),
                new Point2(5.0F, 16777215),
                new Point2(12.0F, 16777215),
                new Point2(25.0F, 16777215)
        });
    }
}

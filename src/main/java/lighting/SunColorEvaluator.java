package lighting;

import interpolation.LinearInterpolator2;
import interpolation.Point2;

/**
 * Brightness of the landscape by the sun's elevation in degrees: dim in the night, rising through
 * the twilight to full light a little after sunrise. WeatherColors scales white by it.
 */
public final class SunColorEvaluator extends LinearInterpolator2 {
    public SunColorEvaluator() {
        // Keys must stay ascending.
        super(new Point2[] {
                new Point2(-18.0F, 0.18F),
                new Point2(-6.0F, 0.35F),
                new Point2(0.0F, 0.7F),
                new Point2(6.0F, 0.92F),
                new Point2(15.0F, 1.0F)
        });
    }
}

package lighting;

import color.ColorInterpolator;
import interpolation.Point2;

/**
 * Color of the moonlight by the moon's elevation in degrees: none below the horizon, a cold
 * blue-gray once the moon is up. WeatherColors uses it where it is brighter than the sun color.
 */
public final class FogEvaluator extends ColorInterpolator {
    public FogEvaluator() {
        // Keys must stay ascending.
        super(new Point2[] {
                new Point2(0.0F, 0x000000),
                new Point2(10.0F, 0x4a5878),
                new Point2(30.0F, 0x6a7aa0)
        });
    }
}

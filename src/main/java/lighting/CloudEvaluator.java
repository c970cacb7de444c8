package lighting;

import color.ColorInterpolator;
import interpolation.Point2;

/**
 * Color of the sunlight by the sun's elevation in degrees: night blue, then the warm light of
 * sunrise and sunset, then white in the day. WeatherColors takes it as the sun color.
 */
public final class CloudEvaluator extends ColorInterpolator {
    public CloudEvaluator() {
        // Keys must stay ascending.
        super(new Point2[] {
                new Point2(-12.0F, 0x3c4a70),
                new Point2(-6.0F, 0x6e6a92),
                new Point2(0.0F, 0xffa468),
                new Point2(5.0F, 0xffd9ad),
                new Point2(15.0F, 0xffffff)
        });
    }
}

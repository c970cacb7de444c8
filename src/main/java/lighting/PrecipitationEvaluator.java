package lighting;

import color.ColorInterpolator;
import interpolation.Point2;

/**
 * Color of the clear sky by the sun's elevation in degrees: dark blue in the night, a warm glow
 * at the horizon around sunset, light blue in the day. WeatherColors blends it toward the
 * overcast color.
 */
public final class PrecipitationEvaluator extends ColorInterpolator {
    public PrecipitationEvaluator() {
        // Keys must stay ascending.
        super(new Point2[] {
                new Point2(-12.0F, 0x1a2238),
                new Point2(-6.0F, 0x4a5a88),
                new Point2(0.0F, 0xd89a7a),
                new Point2(6.0F, 0xbcd5eb),
                new Point2(15.0F, 0xbcd5eb)
        });
    }
}

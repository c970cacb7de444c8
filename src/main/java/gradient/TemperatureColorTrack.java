package gradient;

import color.ColorInterpolator;
import interpolation.Point2;

/**
 * Color of the sun's light by its elevation in degrees, from the deep red of a sun on the horizon
 * through the orange of the low sun to white at noon elevations. The sky model reads it as its
 * temperature color.
 */
public final class TemperatureColorTrack extends ColorInterpolator {
    public TemperatureColorTrack() {
        // Keys must stay ascending.
        super(new Point2[] {
                new Point2(-2.0F, 0xff5a1e),
                new Point2(0.0F, 0xff7a2e),
                new Point2(3.0F, 0xffa050),
                new Point2(8.0F, 0xffd0a0),
                new Point2(20.0F, 0xfff4e8),
                new Point2(40.0F, 0xffffff)
        });
    }
}

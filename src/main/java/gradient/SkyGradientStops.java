/*
 * Hands the point array from SkyGradientPoints.INSTANCE to ColorInterpolator; this class defines
 * no points itself.
 */
package gradient;

import color.ColorInterpolator;

/**
 * Color interpolator for SkyGradientPoints.
 */
public final class SkyGradientStops extends ColorInterpolator {
    public SkyGradientStops() {
        super(SkyGradientPoints.INSTANCE.getPoints());
    }
}

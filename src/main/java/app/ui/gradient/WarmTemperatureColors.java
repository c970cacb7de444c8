/*
 * Builds a four-point color gradient from -10 to 25; points 8 and 25 share one color, so that
 * range stays flat.
 */
package app.ui.gradient;

import color.ColorInterpolator;
import interpolation.Point2;

/**
 * Color gradient for warm temperatures.
 */

public final class WarmTemperatureColors extends ColorInterpolator {
	public WarmTemperatureColors() {
		super(new Point2[] {
				new Point2(-10, 0x172E60),
				new Point2(5, 0xFAD9D9),
				new Point2(8, 0xFFFFFF),
				new Point2(25, 0xFFFFFF) });
	}
}

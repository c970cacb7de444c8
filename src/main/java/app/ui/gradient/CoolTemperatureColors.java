/*
 * Builds a color gradient from two key points, running between two RGB colors over inputs 0 to 20.
 */
package app.ui.gradient;

import color.ColorInterpolator;
import interpolation.Point2;

/**
 * Color gradient for cool temperatures.
 */

public final class CoolTemperatureColors extends ColorInterpolator {
	public CoolTemperatureColors() {
		super(new Point2[] {new Point2(0f, 0x295897), new Point2(20f, 0x264167),});
	}
}

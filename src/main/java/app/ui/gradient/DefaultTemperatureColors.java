/*
 * Builds a seven-point color gradient whose low end depends on DebugFlags.bannersEnabled, read
 * once when the gradient is constructed; both variants share the same points from input 2 upward.
 */
package app.ui.gradient;

import color.ColorInterpolator;
import app.core.DebugFlags;
import interpolation.Point2;

/**
 * Default temperature color gradient; the flag selects one of two color sets.
 */

public final class DefaultTemperatureColors extends ColorInterpolator {
	public DefaultTemperatureColors() {
		// With the flag on, inputs -12, 0 and 1 share one color, so that range stays flat; with it
		// off, the low end passes through three distinct colors.
		super(

			DebugFlags.bannersEnabled ?
					new Point2[] {new Point2(-12, 0x3C5F7D), new Point2(0, 0x3C5F7D), new Point2(1, 0x3C5F7D),
							new Point2(2f, 0xAC7B57), new Point2(4f, 0xFAD9D9), new Point2(7f, 0xFFFFFF),
							new Point2(25f, 0xFFFFFF)}
					:
					new Point2[] {new Point2(-10f, 0x295897), new Point2(-5f, 0x563D2B),
							new Point2(-3f, 0x916748), new Point2(2f, 0xAC7B57), new Point2(4f, 0xFAD9D9),
							new Point2(7f, 0xFFFFFF), new Point2(25f, 0xFFFFFF)});
	}
}

/*
 * Linear interpolation of an alpha value from six key points, from 0.18 at input -12 up to 1 at
 * input 10.
 */
package app.ui.gradient;

import interpolation.LinearInterpolator2;
import interpolation.Point2;

public final class CloudAlphaGradient extends LinearInterpolator2 {
	public CloudAlphaGradient() {
		super(new Point2[] {new Point2(-12, 0.18f), new Point2(-5, 0.20400001f), new Point2(-3, 0.342f),
				new Point2(2, 0.54f), new Point2(5, 0.9f), new Point2(10, 1f)});
	}
}

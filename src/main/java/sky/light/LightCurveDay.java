/*
 * Singleton ColorInterpolator built from two Point2 pairs, at 0f and 20f; LightCurveNight passes
 * the same two.
 */
package sky.light;

import color.ColorInterpolator;
import interpolation.Point2;

public final class LightCurveDay extends ColorInterpolator {

  public static final LightCurveDay INSTANCE = new LightCurveDay();

  private LightCurveDay() {
    super(new Point2[]{
      new Point2(0f, 32168),
      new Point2(20f, 1712936),
    });
  }

}

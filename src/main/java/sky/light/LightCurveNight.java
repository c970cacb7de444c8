/*
 * Singleton ColorInterpolator whose two Point2 pairs are identical to LightCurveDay's, so both
 * instances hold equal data.
 */
package sky.light;

import color.ColorInterpolator;
import interpolation.Point2;

public final class LightCurveNight extends ColorInterpolator {

  public static final LightCurveNight INSTANCE = new LightCurveNight();

  private LightCurveNight() {
    super(new Point2[]{
      new Point2(0f, 32168),
      new Point2(20f, 1712936),
    });
  }

}

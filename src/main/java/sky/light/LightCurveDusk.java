/*
 * Singleton ColorInterpolator sharing the 0f pair with the day and night curves, but ending at
 * 399435 at 20f.
 */
package sky.light;

import color.ColorInterpolator;
import interpolation.Point2;

public final class LightCurveDusk extends ColorInterpolator {

  public static final LightCurveDusk INSTANCE = new LightCurveDusk();

  private LightCurveDusk() {
    super(new Point2[]{
      new Point2(0f, 32168),
      new Point2(20f, 399435),
    });
  }

}

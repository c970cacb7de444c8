package app.android;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import androidx.core.view.ViewCompat;

public abstract class DimenUtils {
  /** Converts dp units to pixels. */
  public static float dpToPxFloat(Context context, float dp) {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
  }

  /** Converts dp units to pixels as an integer. */
  public static int dpToPx(Context context, int dp) {
    return Math.round(
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
  }

  /** Converts pixel units to dp. */
  public static int pxToDp(Context context, int px) {
    // Subtracts half a pixel before rounding, so at density 2 a px of 3 gives round(1.25) = 1
    // rather than 2.
    return Math.round((px - .5f) / context.getResources().getDisplayMetrics().density);
  }

  /** Gets a dimension resource in dp. */
  public static int getDimenDp(Context context, int dimenRes) {
    // Casting truncates: 30.9 dp becomes 30, unlike getDimensionDp in ResourceUtils which rounds.
    return (int) (context.getResources().getDimension(dimenRes)
            / context.getResources().getDisplayMetrics().density);
  }

  /** Returns whether the view is in RTL layout mode. */
  public static boolean isRtl(View view) {
    return ViewCompat.getLayoutDirection(view) == View.LAYOUT_DIRECTION_RTL;
  }

  /** Sums up the given ints. */
  public static int sumInts(boolean subtract, int... values) {
    // A null varargs array sums to 0, the same as an empty one.
    if (values == null) {
      return 0;
    }

    int sum = 0;
    for (int i = 0; i < values.length; i++) {
      // Subtract negates every value including the first, so (true, 3, 2) gives -5; overflow wraps
      // silently.
      sum += subtract ? -1 * values[i] : values[i];
    }

    return sum;
  }

  /** Sums up the given floats, truncating the running sum to an int at each step. */
  public static int sumFloatsAsInt(boolean subtract, float... values) {
    if (values == null) {
      return 0;
    }

    int sum = 0;
    for (int i = 0; i < values.length; i++) {
      // Truncation toward zero each step loses fractions: (false, 0.6, 0.6) gives 0, not 1.
      sum = (int) (sum + (subtract ? -1 * values[i] : values[i]));
    }

    return sum;
  }
}

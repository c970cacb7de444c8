package math;

/**
 * The rounding and normalizing helpers that MathUtils forwards to.
 */
abstract class MathCore extends MathBase {

	/** NaN and the infinities become 0, and -0 becomes 0; other values pass unchanged. */
	public static double normalizeDouble(double v) {
		if (Double.isNaN(v) || Double.isInfinite(v) || v == 0.0) return 0.0;
		return v;
	}

	/** NaN and the infinities become 0, and -0 becomes 0; other values pass unchanged. */
	public static float normalizeFloat(float v) {
		if (Float.isNaN(v) || Float.isInfinite(v) || v == 0f) return 0f;
		return v;
	}

	/** Rounds half up to the nearest int. */
	public static int toIntRounded(double v) {
		return (int) Math.round(v);
	}

	/** Rounds half up to the nearest int. */
	public static int toIntRoundedFloat(float v) {
		return Math.round(v);
	}

	/** Rounds half up to the nearest long. */
	public static long toLongRounded(double v) {
		return Math.round(v);
	}
}

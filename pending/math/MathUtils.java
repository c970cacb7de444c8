package math;

/**
 * Thin public facade that forwards each rounding and normalizing helper to the same-named static
 * in MathCore.
 */
public abstract class MathUtils extends MathCore {
	
	public static double normalizeDouble (double v) {
		return MathCore.normalizeDouble(v);
	}

	public static float normalizeFloat (float v) {
		return MathCore.normalizeFloat(v);
	}
	
	public static int toIntRounded(double v) {
		return MathCore.toIntRounded(v);
	}

	public static int toIntRoundedFloat(float v) {
		return MathCore.toIntRoundedFloat(v);
	}

	public static long toLongRounded(double v) {
		return MathCore.toLongRounded(v);
	}

}

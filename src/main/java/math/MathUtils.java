package math;

/**
 * Thin public facade that forwards each rounding and normalizing helper to the same-named static
 * in MathCore.
 */
public abstract class MathUtils extends MathCore {

	/**
	 * Catmull-Rom point between p1 (t = 0) and p2 (t = 1); p0 and p3 are the neighbours that shape
	 * the curve, so a chain of such segments passes through every point.
	 */
	public static gl.particles.Vector2 cubicInterpolate(gl.particles.Vector2 p0, gl.particles.Vector2 p1, gl.particles.Vector2 p2, gl.particles.Vector2 p3, float t) {
		float t2 = t * t;
		float t3 = t2 * t;
		float x = 0.5f * (2f * p1.getX() + (p2.getX() - p0.getX()) * t + (2f * p0.getX() - 5f * p1.getX() + 4f * p2.getX() - p3.getX()) * t2 + (3f * p1.getX() - p0.getX() - 3f * p2.getX() + p3.getX()) * t3);
		float y = 0.5f * (2f * p1.getY() + (p2.getY() - p0.getY()) * t + (2f * p0.getY() - 5f * p1.getY() + 4f * p2.getY() - p3.getY()) * t2 + (3f * p1.getY() - p0.getY() - 3f * p2.getY() + p3.getY()) * t3);
		return new gl.particles.Vector2(x, y);
	}

	/**
	 * Eased progress at time t (0 to 1) along a cubic Bezier timing curve that runs from (0, 0) to
	 * (1, 1) with the control points p1 and p2, as in CSS's cubic-bezier(): the curve parameter
	 * whose x is t is found by bisection, and its y is returned.
	 */
	public static float solveBezierProgress(gl.particles.Vector2 p1, gl.particles.Vector2 p2, float t) {
		if (t <= 0f) return 0f;
		if (t >= 1f) return 1f;
		float lo = 0f, hi = 1f, s = t;
		for (int i = 0; i < 30; i++) {
			s = (lo + hi) * 0.5f;
			if (bezierComponent(p1.getX(), p2.getX(), s) < t) lo = s; else hi = s;
		}
		return bezierComponent(p1.getY(), p2.getY(), s);
	}

	private static float bezierComponent(float c1, float c2, float s) {
		float u = 1f - s;
		return 3f * u * u * s * c1 + 3f * u * s * s * c2 + s * s * s;
	}
	
	/**
	 * The hour at which the cell holding hour starts, when a day is cut into cellCount - 1 equal
	 * whole-hour steps (12 cells give 2-hour steps, so hour 7 gives 6).
	 */
	public static int getCellOffset(int hour, int cellCount) {
		int step = Math.max(1, 24 / Math.max(1, cellCount - 1));
		return hour - hour % step;
	}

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

	public static float min(float a, float b) {
		return Math.min(a, b);
	}

	public static int min(int a, int b) {
		return Math.min(a, b);
	}

	public static float max(float a, float b) {
		return Math.max(a, b);
	}

	public static int max(int a, int b) {
		return Math.max(a, b);
	}

	/** v, but no more than max. */
	public static float atMost(float v, float max) {
		return Math.min(v, max);
	}

	/** v, but no less than min. */
	public static float atLeast(float v, float min) {
		return Math.max(v, min);
	}

	public static float clamp(float v, float min, float max) {
		return v < min ? min : (v > max ? max : v);
	}

	public static int roundToInt(float v) {
		return Math.round(v);
	}

	public static int roundToInt(double v) {
		return (int) Math.round(v);
	}

	/** a at t = 0, b at t = 1. */
	public static float lerp(float a, float b, float t) {
		return a + (b - a) * t;
	}

	/** a at t = 0, b at t = 1. */
	public static float interpolate(float a, float b, float t) {
		return a + (b - a) * t;
	}

	/** Where v stands from a (0) to b (1); not clamped. */
	public static float normalize(float v, float a, float b) {
		return (v - a) / (b - a);
	}

	/** Where x stands from a (0) to b (1), clamped to 0..1; a may be above b. */
	public static float clampedInverseLerp(float x, float a, float b) {
		return clamp((x - a) / (b - a), 0f, 1f);
	}

	/** Rises linearly from 0 at x = a to 1 at x = b, clamped; with a above b it falls. */
	public static float linearStep(float x, float a, float b) {
		return clampedInverseLerp(x, a, b);
	}

	/** Rises linearly from 0 at x = from to 1 at x = to, clamped; with from above to it falls. */
	public static float ramp(float x, float from, float to) {
		return clampedInverseLerp(x, from, to);
	}

	/** How far t has come from a (0) to b (1), clamped to 0..1. */
	public static float rangeFactor(float a, float b, float t) {
		return clampedInverseLerp(t, a, b);
	}

	/** Hermite step from 0 at x = edge0 to 1 at x = edge1, clamped. */
	public static float smoothStep(float edge0, float edge1, float x) {
		float t = clampedInverseLerp(x, edge0, edge1);
		return t * t * (3f - 2f * t);
	}

	/** 0 before a and after b, rising to 1 halfway between them along half a sine wave. */
	public static float peakFactor(float a, float b, float t) {
		if (t <= a || t >= b) return 0f;
		return (float) Math.sin(Math.PI * (t - a) / (b - a));
	}

	/** 1 at t = start, falling linearly to 0 at t = end. */
	public static float fadeFactor(float t, float end, float start) {
		return 1f - clampedInverseLerp(t, start, end);
	}

	/** v times factor. */
	public static float scale(float v, float factor) {
		return v * factor;
	}

	/** v times factor, clamped to 0..1. */
	public static float scaleClamped(float v, float factor) {
		return clamp(v * factor, 0f, 1f);
	}

	/** Eases value toward target at the given rate per second, whatever the frame time dt. */
	public static float approach(float value, float target, float dt, float rate) {
		return target + (value - target) * (float) Math.exp(-rate * dt);
	}

	/** Eases value toward target at the given rate per second, whatever the frame time dt. */
	public static float damp(float value, float target, float rate, float dt) {
		return target + (value - target) * (float) Math.exp(-rate * dt);
	}

	/** Eases value toward target; k is the rate times the elapsed seconds. */
	public static float expDecay(float value, float target, float k) {
		return target + (value - target) * (float) Math.exp(-k);
	}

	/**
	 * Length of the parabolic arc of the given width and height (a jump), measured from its start
	 * to x along the width.
	 */
	public static float curveLength(float x, float width, float height) {
		float w = Math.abs(width);
		if (w == 0f) return Math.abs(2f * height);
		int steps = 32;
		double length = 0.0;
		double prevX = 0.0;
		double prevY = 0.0;
		for (int i = 1; i <= steps; i++) {
			double s = Math.abs(x) * i / steps;
			double u = s / w;
			double y = 4.0 * height * u * (1.0 - u);
			length += Math.hypot(s - prevX, y - prevY);
			prevX = s;
			prevY = y;
		}
		return (float) length;
	}

	public static boolean isPow2(int n) {
		return n > 0 && (n & (n - 1)) == 0;
	}

	/** The smallest power of two not below n (1 for n below 2). */
	public static int ceilPowerOfTwo(int n) {
		if (n <= 1) return 1;
		return Integer.highestOneBit(n - 1) << 1;
	}

	/** n if it is a power of two, else the next power of two up (up) or down (not up); 1 for n below 2. */
	public static int roundToPowerOfTwo(int n, boolean up) {
		if (n <= 1) return 1;
		return up ? ceilPowerOfTwo(n) : Integer.highestOneBit(n);
	}

	/** a modulo b, taking the sign of b (for b = 1, a value in 0..1). */
	public static float mod(float a, float b) {
		float r = a % b;
		return (r != 0f && (r < 0f) != (b < 0f)) ? r + b : r;
	}

	/** The point of the segment from a to b nearest to p; a itself when the segment has no length. */
	public static gl.particles.Vector2 projectOntoSegment(gl.particles.Vector2 p, gl.particles.Vector2 a, gl.particles.Vector2 b) {
		float[] pc = p.getValues();
		float[] ac = a.getValues();
		float[] bc = b.getValues();
		float dx = bc[0] - ac[0];
		float dy = bc[1] - ac[1];
		float length2 = dx * dx + dy * dy;
		if (length2 == 0f) return new gl.particles.Vector2(ac[0], ac[1]);
		float t = clamp(((pc[0] - ac[0]) * dx + (pc[1] - ac[1]) * dy) / length2, 0f, 1f);
		return new gl.particles.Vector2(ac[0] + t * dx, ac[1] + t * dy);
	}

}

package app.lamp;

/**
 * Lower and upper bounds of a value range.
 */
abstract public class SizeLimits {
    /**
     * The range is fixed at 0 to 24.
     */
    private static final float min = 0f;
    private static final float max = 24f;

    public static final float getMax() {
        return max;
    }

    public static final float getMin() {
        return min;
    }


}

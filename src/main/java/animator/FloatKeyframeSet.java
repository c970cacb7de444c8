/*
 * Computes Float keyframe values; its evaluate uses the evaluator set on the keyframe set if any,
 * else a shared FloatEvaluator.
 */
package animator;

/** Keyframes of a Float value: evaluated linearly unless another evaluator is set. */
public class FloatKeyframeSet extends KeyframeSet {
    private static final Evaluator LINEAR = new FloatEvaluator();

    public FloatKeyframeSet(Keyframe... keyframes) {
        super(keyframes);
    }

    @Override
    public Float getValue(float fraction) {
        // Converts whatever Number the keyframe set yields, such as an Integer value, to Float.
        return ((Number) super.getValue(fraction)).floatValue();
    }

    @Override
    protected Object evaluate(float fraction, Object start, Object end) {
        Evaluator evaluator = getEvaluator();
        return (evaluator != null ? evaluator : LINEAR).evaluate(fraction, start, end);
    }
}

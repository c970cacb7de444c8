package animator;

/** Keyframes of a Long value: evaluated linearly unless another evaluator is set. */
public class LongKeyframeSet extends KeyframeSet {
    private static final Evaluator LINEAR = new LongEvaluator();

    public LongKeyframeSet(Keyframe... keyframes) {
        super(keyframes);
    }

    @Override
    public Long getValue(float fraction) {
        return ((Number) super.getValue(fraction)).longValue();
    }

    @Override
    protected Object evaluate(float fraction, Object start, Object end) {
        Evaluator evaluator = getEvaluator();
        return (evaluator != null ? evaluator : LINEAR).evaluate(fraction, start, end);
    }
}

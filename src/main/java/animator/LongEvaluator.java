package animator;

/** Linear evaluator of Long values, rounding toward zero. */
public class LongEvaluator implements Evaluator {
    @Override
    public Object evaluate(float fraction, Object start, Object end) {
        long a = ((Number) start).longValue();
        long b = ((Number) end).longValue();
        return (long) (a + (double) fraction * (b - a));
    }
}

package animator;

/** Linear evaluator of Integer values, rounding toward zero. */
public class IntEvaluator implements Evaluator {
    @Override
    public Object evaluate(float fraction, Object start, Object end) {
        int a = ((Number) start).intValue();
        int b = ((Number) end).intValue();
        return (int) (a + fraction * (b - a));
    }
}

/*
 * Interpolates as start + fraction × (end − start); fraction 0.25 from 2 to 6 gives 3.
 */
package animator;

/** Linear evaluator of Float values. */
public class FloatEvaluator implements Evaluator {
    @Override
    public Object evaluate(float fraction, Object start, Object end) {
        float a = ((Number) start).floatValue();
        float b = ((Number) end).floatValue();
        return a + fraction * (b - a);
    }
}

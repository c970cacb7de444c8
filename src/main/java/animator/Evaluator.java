package animator;

/**
 * Gives the value fraction of the way from start to end (fraction 0 gives start, 1 gives end).
 */
public interface Evaluator {
    Object evaluate(float fraction, Object start, Object end);
}

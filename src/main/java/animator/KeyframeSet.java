package animator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The keyframes of one animated value, spread evenly from fraction 0 to 1; getValue gives the
 * value between the two keyframes around a fraction, through the evaluator. With a single
 * value given, the first keyframe has none and is filled from the object at the start.
 */
public class KeyframeSet {
    private final List<Keyframe> keyframes;
    private Evaluator evaluator;

    public KeyframeSet(Keyframe... keyframes) {
        this.keyframes = new ArrayList<>(Arrays.asList(keyframes));
    }

    public List<Keyframe> getKeyframes() {
        return keyframes;
    }

    public Evaluator getEvaluator() {
        return evaluator;
    }

    public void setEvaluator(Evaluator evaluator) {
        this.evaluator = evaluator;
    }

    public static KeyframeSet ofFloat(float... values) {
        Keyframe[] frames = spread(values.length);
        for (int i = 0; i < values.length; i++) {
            frames[values.length == 1 ? 1 : i].setValue(values[i]);
        }
        return new FloatKeyframeSet(frames);
    }

    public static KeyframeSet ofLong(long... values) {
        Keyframe[] frames = spread(values.length);
        for (int i = 0; i < values.length; i++) {
            frames[values.length == 1 ? 1 : i].setValue(values[i]);
        }
        return new LongKeyframeSet(frames);
    }

    private static Keyframe[] spread(int count) {
        if (count == 0) {
            throw new IllegalArgumentException("At least one value is needed");
        }
        int n = Math.max(2, count);
        Keyframe[] frames = new Keyframe[n];
        for (int i = 0; i < n; i++) {
            frames[i] = new Keyframe((float) i / (n - 1));
        }
        return frames;
    }

    /** The value at fraction, evaluated between the keyframes around it. */
    public Object getValue(float fraction) {
        int n = keyframes.size();
        if (n == 1) {
            return keyframes.get(0).getValue();
        }
        Keyframe previous = keyframes.get(0);
        for (int i = 1; i < n; i++) {
            Keyframe next = keyframes.get(i);
            if (fraction <= next.getFraction() || i == n - 1) {
                float span = next.getFraction() - previous.getFraction();
                float local = span == 0f ? 1f : (fraction - previous.getFraction()) / span;
                return evaluate(local, previous.getValue(), next.getValue());
            }
            previous = next;
        }
        return keyframes.get(n - 1).getValue();
    }

    protected Object evaluate(float fraction, Object start, Object end) {
        if (evaluator == null) {
            throw new IllegalStateException("No evaluator for " + this);
        }
        return evaluator.evaluate(fraction, start, end);
    }

    @Override
    public String toString() {
        return keyframes.toString();
    }
}

package animator;

/**
 * A value at a point (fraction 0 to 1) of an animation. A keyframe made without a value takes
 * the animated object's current value when the animation starts.
 */
public class Keyframe {
    private final float fraction;
    private Object value;
    private boolean hasValue;

    public Keyframe(float fraction) {
        this.fraction = fraction;
    }

    public Keyframe(float fraction, Object value) {
        this.fraction = fraction;
        this.value = value;
        this.hasValue = true;
    }

    public float getFraction() {
        return fraction;
    }

    public boolean hasValue() {
        return hasValue;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
        this.hasValue = true;
    }

    @Override
    public String toString() {
        return fraction + "=" + (hasValue ? value : "?");
    }
}

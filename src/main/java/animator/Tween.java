package animator;

/**
 * A Float property animation to a target (end) value, from the property's value at the start.
 */
public class Tween extends Animator {
    protected Tween(Object target, PropertyAccessor<?, Float> property) {
        super(target, property);
        setTargetValue(0f);
    }

    public float getTarget() {
        return ((Number) getTargetValue()).floatValue();
    }

    public void setTarget(float value) {
        setTargetValue(value);
    }

    public float getEnd() {
        return getTarget();
    }

    public void setEnd(float value) {
        setTargetValue(value);
    }

    public void setTargetValue(float value) {
        super.setTargetValue(value);
    }
}

package animator;

/**
 * Animates one property of a target object, a Float or a Long, from its value at the start to
 * the value set with setTargetValue, through a PropertyAnimator's keyframes.
 */
public class Animator extends Animation {
    private final Object target;
    private final PropertyAccessor<?, ?> property;
    private Object targetValue;
    private PropertyAnimator propertyAnimator;

    protected Animator(Object target, PropertyAccessor<?, ?> property) {
        this.target = target;
        this.property = property;
    }

    public static <T> Animator create(T target, PropertyAccessor<?, ?> property) {
        return new Animator(target, property);
    }

    public Object getTargetObject() {
        return target;
    }

    public PropertyAccessor<?, ?> getProperty() {
        return property;
    }

    public Object getTargetValue() {
        return targetValue;
    }

    /** The value to animate to, a Float or a Long (other numbers are taken as Float). */
    public void setTargetValue(Object value) {
        targetValue = value;
    }

    @Override
    protected void onStart() {
        if (targetValue == null) {
            throw new IllegalStateException("No target value for " + property.getName());
        }
        PropertyAnimator animator;
        if (targetValue instanceof Long || targetValue instanceof Integer) {
            animator = PropertyAnimator.Factory.ofLong(property, ((Number) targetValue).longValue());
        } else {
            animator = PropertyAnimator.Factory.ofFloat(property, ((Number) targetValue).floatValue());
        }
        animator.updateTarget(target);
        animator.resolveEvaluator();
        propertyAnimator = animator;
    }

    @Override
    protected void update(float progress) {
        PropertyAnimator animator = propertyAnimator;
        if (animator == null) {
            return;
        }
        animator.calculateValue(progress);
        animator.setTargetValue(target);
    }
}

package animator;

/** A Tween of a Float position property such as a display object's x or y. */
public class PropertyTween extends Tween {
    protected PropertyTween(Object target, PropertyAccessor<?, Float> property) {
        super(target, property);
    }

    @SuppressWarnings("unchecked")
    public static <T> PropertyTween create(T target, PropertyAccessor<?, ?> property) {
        return new PropertyTween(target, (PropertyAccessor<?, Float>) property);
    }
}

package animator;

/** A Tween of a Float property such as a display object's alpha. */
public class FloatTween extends Tween {
    protected FloatTween(Object target, PropertyAccessor<?, Float> property) {
        super(target, property);
    }

    @SuppressWarnings("unchecked")
    public static <T> FloatTween create(T target, PropertyAccessor<?, ?> property) {
        return new FloatTween(target, (PropertyAccessor<?, Float>) property);
    }
}

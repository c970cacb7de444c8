package animator;

/**
 * A named value of objects of type T, read and written by the animators: get gives the value
 * of an object, set writes one to it.
 */
public abstract class PropertyAccessor<T, V> {
    private final String name;

    public PropertyAccessor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract V get(T ob);

    public abstract void set(T ob, V value);

    @Override
    public String toString() {
        return name;
    }
}

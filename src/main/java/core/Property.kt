package core

/** Read and write access to one value of an object, e.g. a display object's x, for tweens. */
interface Property<T> {
    fun get(): T

    fun set(value: T)

    fun getValue(): T = get()

    fun setValue(value: T) = set(value)
}

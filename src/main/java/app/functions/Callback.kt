package app.functions

/** Called back with one value: each item that a walk over a collection hands out. */
interface Callback {
    fun call(target: Any?)
}

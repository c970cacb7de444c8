/*
 * Base class that holds the native object; getNative returns it untyped.
 */
package app.function

abstract class NativeWrapper(private val nativeObject: Any) {

    fun getNative(): Any {
        return nativeObject
    }
}

/*
 * Wraps a parameterless action and forwards every invocation straight to it.
 */
package app.landscape4

internal class WrappedActionB(private val action: () -> Unit) : () -> Unit {
    override fun invoke() {
        action()
    }
}

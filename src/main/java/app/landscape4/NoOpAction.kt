/*
 * A parameterless callback whose invocation does nothing and returns Unit.
 */
package app.landscape4

internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}

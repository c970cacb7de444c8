/*
 * A Boolean callback that ignores its argument and does nothing.
 */
package app.landscape4

internal object NoOpBooleanConsumer : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = Unit
}

/*
 * Wraps a fixed Boolean as a no-argument function that always returns it.
 */
package app.grandpa

internal class ConstantBoolean(private val value: Boolean) : Function0<Boolean> {
    override fun invoke(): Boolean = value
}

/*
 * Supplies a new, empty HashMap with nullable Int keys on each call.
 */
package app.grandpa


internal class DefaultMapSupplier : () -> MutableMap<Int?, Int> {
    override fun invoke(): MutableMap<Int?, Int> = HashMap()
}

/*
 * A function object that accepts any pair and always returns true.
 */
package app.landscape4

internal object AlwaysTrueFilter : ((Pair<*, *>) -> Boolean) {
    override fun invoke(event: Pair<*, *>): Boolean = true
}

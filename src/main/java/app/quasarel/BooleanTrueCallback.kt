/*
 * Adapts a Boolean callback into a no-argument action passing true.
 */
package app.quasarel

class BooleanTrueCallback(private val callback: (Boolean) -> Unit) : () -> Unit {
    override fun invoke() {
        callback(true)
    }
}

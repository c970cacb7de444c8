/*
 * Adapts a Boolean callback into a no-argument action passing false.
 */
package app.quasarel

class BooleanFalseCallback(private val callback: (Boolean) -> Unit) : () -> Unit {
    override fun invoke() {
        callback(false)
    }
}

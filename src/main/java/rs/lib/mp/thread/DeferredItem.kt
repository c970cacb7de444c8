/*
 * Holds one deferred function and a cancel flag that Deferrer checks before running it.
 */
package rs.lib.mp.thread

class DeferredItem(val function: () -> Unit, private val name: String) {
    var isCancelled: Boolean = false
}

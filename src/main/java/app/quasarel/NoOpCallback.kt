/*
 * Shared no-argument action whose invocation does nothing at all.
 */
package app.quasarel

object NoOpCallback : () -> Unit {
    override fun invoke() {
    }
}

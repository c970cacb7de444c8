/*
 * An action that does nothing when invoked, for callers that need one.
 */
package app.location2

internal object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}

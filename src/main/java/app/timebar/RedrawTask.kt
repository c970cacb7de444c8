/*
 * Invalidates its MinorTicksBar host's layout when invoked as a function.
 */
package app.timebar

internal class RedrawTask(val host: MinorTicksBar): () -> Unit {
    override operator fun invoke() {
        host.invalidateLayout()
    }
}

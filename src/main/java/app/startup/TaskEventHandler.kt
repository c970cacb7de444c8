/*
 * Refreshes Host's landscape repository on any event and ignores the payload.
 */
package app.startup

internal object TaskEventHandler : (Any?) -> Unit {
    override fun invoke(e: Any?) {
        Host.updateLandscapeRepository()
    }
}

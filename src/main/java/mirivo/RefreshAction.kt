/*
 * Runs preload completion and then the sky horizon update, in order.
 */
package mirivo

internal class RefreshAction(private val fragment: PreviewFragment) : () -> Unit {


    override fun invoke() {
        fragment.onPreloadFinished()
        fragment.updateSkyHorizon()
    }
}

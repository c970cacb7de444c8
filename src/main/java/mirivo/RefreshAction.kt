package mirivo

internal class RefreshAction(private val my: PreviewFragment) : () -> Unit {


    /**
     * Marks the preload as finished before the horizon update runs.
     */
    override fun invoke() {
        my.onPreloadFinished()
        my.updateSkyHorizon()
    }
}

/*
 * Callback object that forwards each landscape-editor result unchanged to the view model's
 * onLandscapeCreated.
 */
package app.pritavan

class HandleCreateResultRef(private val receiver: PritaVanViewModel) : (LandscapeEditorResult) -> Unit {
    override fun invoke(result: LandscapeEditorResult) {
        handleResult(result)
    }

    private fun handleResult(result: LandscapeEditorResult) {
        receiver.onLandscapeCreated(result)
    }

}

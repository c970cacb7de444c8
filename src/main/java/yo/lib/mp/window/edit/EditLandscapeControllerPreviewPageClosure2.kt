/*
 * A factory that creates a new PreviewPage each time it is invoked.
 */
package yo.lib.mp.window.edit

internal object EditLandscapeControllerPreviewPageClosure2 : () -> PreviewPage {
    override fun invoke(): PreviewPage {
        return PreviewPage()
    }
}

/*
 * A factory that creates a new PanPage each time it is invoked.
 */
package yo.lib.mp.window.edit

internal object EditLandscapeControllerPanPageClosure2 : () -> PanPage {
    override fun invoke(): PanPage {
        return PanPage()
    }
}

/*
 * A factory that creates a new HorizonPage each time it is invoked.
 */
package yo.lib.mp.window.edit

internal object EditLandscapeControllerHorizonPageClosure2 : () -> HorizonPage {
    override fun invoke(): HorizonPage {
        return HorizonPage()
    }
}

package yo.lib.mp.window.edit

/**
 * Factory that returns a new NativeCalveDorPage on every call.
 */
internal object EditLandscapeControllerCalveDorPageClosure2 : () -> NativeCalveDorPage {
    override fun invoke(): NativeCalveDorPage {
        return NativeCalveDorPage()
    }
}

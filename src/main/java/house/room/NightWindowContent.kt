/*
 * Base for content shown in a NightWindow's night pane, with show, hide and light-tap hooks.
 */
package house.room

import app.ui3.ContainerPart

abstract class NightWindowContent(private val window: NightWindow) : ContainerPart() {
    protected fun getWindow(): NightWindow {
        return this.window
    }

    abstract fun onShow()

    abstract fun onHide()

    abstract fun applyLight(lightOn: Boolean): Boolean
}

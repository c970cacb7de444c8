/*
 * An interactive header button whose back arrow icon depends on the build's web flag; activating
 * it passes the back action to the app window.
 */
package app.header

import app.flags.AppBuildInfo
import app.scene.WeatherStage
import app.theme.App
import app.ui4.UiButton

class BackButton(private val app: App) : UiButton() {
    init {
        isInteractive = true
        useSkewPreset = true
        val uiAtlas = WeatherStage.instance.uiAtlas
        val native = AppBuildInfo.isWeb
        val icon = if (native) "ic_arrow_back_ios" else "ic_arrow_back"
        this.icon = uiAtlas.requireImage(icon)
    }

    override fun onActivated() {
        app.win.onBackAction()
    }
}

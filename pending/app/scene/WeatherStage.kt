package app.scene

import app.ui4.FocusNavigator
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiKeyEvent
import rs.lib.mp.pixi.PixiStage
import weather.panel.WeatherStrings
import yo.lib.mp.model.ui.WeatherIconPicker

class WeatherStage(
    renderer: MpPixiRenderer
) : PixiStage(renderer) {
    val sceneState: TextureRepo = TextureRepo(renderer)

    val iconPicker: WeatherIconPicker by lazy { WeatherIconPicker() }
    val helper: WeatherStrings by lazy { WeatherStrings() }

    override fun doDispose() {
        // The active controller is reset before the textures and strings it may use are disposed.
        uiManager.activeController()?.reset()

        sceneState.disposeAll()
        helper.dispose()
        iconPicker.dispose()

        super.doDispose()
    }

    fun handleEvent(
        rsEvent: PixiKeyEvent,
        time: Long
    ): Boolean {
        frameEvent.dispatch(rsEvent)

        // A consumed event stops here, so focus navigation only sees keys nobody else handled.
        if(rsEvent.consumed) return true

        return (uiManager.focusManager() as FocusNavigator).handleKey(rsEvent)
    }

    companion object {
        fun getStage(): WeatherStage = PixiStage.current() as WeatherStage
    }
}

/*
 * Provides a pixi stage for the weather UI that owns a texture repository, a lazily built icon
 * picker and a string helper, and exposes the root atlas under another name. Key events go first
 * to frame listeners and, if none consumes them, to the focus navigator. Disposal clears tracked
 * controls and releases the owned resources.
 */
package app.scene

import app.ui4.FocusNavigator
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiKeyEvent
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.UiAtlas
import weather.panel.WeatherStrings
import yo.lib.mp.model.ui.WeatherIconPicker

class WeatherStage(
    renderer: MpPixiRenderer
) : PixiStage(renderer) {
    val sceneState: TextureRepo = TextureRepo(renderer)

    val iconPicker: WeatherIconPicker by lazy { WeatherIconPicker() }
    val helper: WeatherStrings by lazy { WeatherStrings() }

    /**
     * The stage's UI atlas (icons, buttons, weather icons), kept as the stage's root atlas.
     */
    var uiAtlas: UiAtlas
        get() = root
        set(value) {
            root = value
        }

    /**
     * Owned resources are released before super.doDispose(), so they go away while the base stage
     * is still intact.
     */
    override fun doDispose() {
        uiManager.controlTracker?.clearItems()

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

        if(rsEvent.consumed) return true

        // The control tracker must be a FocusNavigator; any other type throws ClassCastException
        // here.
        return (uiManager.requireControlTracker() as FocusNavigator).handleKey(rsEvent)
    }

    companion object {
        /**
         * The stage of the current thread's pixi renderer.
         */
        @JvmStatic
        val instance: WeatherStage
            get() = PixiStage.current() as WeatherStage

        /**
         * Same lookup as instance; the cast throws if the current stage is not a WeatherStage.
         */
        fun getStage(): WeatherStage = PixiStage.current() as WeatherStage
    }
}

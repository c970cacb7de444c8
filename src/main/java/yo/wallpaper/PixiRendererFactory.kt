/*
 * Creates a WeatherStage as the stage for every renderer handed to this factory.
 */
package yo.wallpaper

import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiStage
import app.scene.WeatherStage

class PixiRendererFactory internal constructor() : PixiStage.Factory {
    override fun create(renderer: MpPixiRenderer): PixiStage = WeatherStage(renderer)
}

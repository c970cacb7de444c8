/*
 * Shows snow in the landscape when the current precipitation is snow, snow with rain, or hail. The
 * sheet is created lazily on the first activation from the snow texture. updateSnow then pushes
 * visibility, density, mode, wind speed and colour into it from the weather. Context events redo
 * the full update on weather changes and only the colour on light changes. Play and layout changes
 * are forwarded to the sheet.
 */
package landscape.precipitation

import app.scene.WeatherStage
import app.telemetry.CrashReporting
import color.ColorTransform
import app.core.Log2
import landscape.LandscapeContext
import landscape.LandscapeDelta
import landscape2.LandscapeElement
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import yo.lib.mp.model.weather.PrecipitationStyles

class SnowView(context: LandscapeContext) : LandscapeElement(context) {
    private lateinit var sheet: SnowSheet2
    private val airColor = ColorTransform.create()

    private fun findWindSpeed(): Float {
        var windSpeed = getLandscapeContext().windSpeed
        if (windSpeed.isNaN()) {
            Log2.log("SnowView.findSnowWindSpeed(), wind speed is unknown.")
            // An unknown (NaN) wind speed falls back to 5.
            windSpeed = 5f
        }
        return windSpeed
    }

    private fun updateSnowColor() {
        getLandscapeContext().renderLayer(airColor, 0.0F, "air_snow")
        val buffer = sheet.rebuildBuffers()
        // Only red, green and blue are copied; the alpha slot keeps its previous value, which
        // starts at 1.
        buffer[0] = airColor[0]
        buffer[1] = airColor[1]
        buffer[2] = airColor[2]
    }

    private fun updateSnow() {
        val context = getLandscapeContext()
        val weather = context.momentModel.weather
        val precipitation = weather.sky.precipitation
        val visibility = precipitation.isSnow() || precipitation.isSnowAndRain() || precipitation.isHail()
        sheet.isVisible = visibility
        if (!visibility) return

        var intensityKey = precipitation.intensity
        if (intensityKey == null) {
            Log2.log("Snow intensity is missing")
            intensityKey = "regular"
        }
        // A missing or "unknown" intensity both become "regular". A key absent from SNOW_DENSITIES
        // is reported, and the "regular" density is used instead.
        val safeIntensityKey = if (intensityKey == "unknown") "regular" else intensityKey
        var densityKey = "regular"
        var density = PrecipitationStyles.SNOW_DENSITIES[safeIntensityKey]
        if (density == null) {
            CrashReporting.report(IllegalStateException("Unexpected intensity, intensity=" + safeIntensityKey))
            density = checkNotNull(PrecipitationStyles.SNOW_DENSITIES["regular"])
        } else {
            densityKey = safeIntensityKey
        }

        if (density.isNaN()) {
            Log2.log("SnowBox.update(), invalid intensity. intensity = \"" + densityKey + "\"")
            // A NaN density falls back to 0.5.
            density = 0.5f
        }
        sheet.setScale2(density)
        val mode = precipitation.mode
        sheet.setMode(mode)
        val windSpeed = findWindSpeed()
        sheet.setDpiScale(windSpeed)

        updateSnowColor()
    }

    override fun onContextEvent(e: DataEvent) {
        val delta = e.data as LandscapeDelta
        if (delta.all || delta.weather) {
            updateSnow()
        } else if (delta.light) {
            updateSnowColor()
        }
    }

    override fun doDispose() {
        if (this::sheet.isInitialized) {
            if (!sheet.isDisposed) {
                sheet.dispose()
            }
        }
        super.doDispose()
    }

    override fun onPlayChanged(play: Boolean) {
        // Assumes an earlier activation has already created the sheet.
        sheet.setPlay(play)
    }

    override fun onActiveChanged(isEnabled: Boolean) {
        if (!isEnabled) {
            sheet.isEnabled = false
            return
        }
        if (!this::sheet.isInitialized) {
            // Creating the sheet requires the snow texture. The sheet starts hidden until
            // updateSnow decides visibility.
            val texture = WeatherStage.instance.sceneState.snowTextureTask.requireTexture()
            sheet = SnowSheet.create(texture)
            sheet.isVisible = false
            sheet.isEnabled = this.isActive()
            sheet.setPlay(this.isPlay)
            addChild(sheet)
        }
        updateSnow()
        sheet.isEnabled = true
    }

    override fun updateLayout() {
        // The sheet gets the view's diagonal and is placed at the view's centre.
        sheet.setSize2(getWidth().toInt(), getHeight().toInt())
        sheet.x = getWidth() / 2f
        sheet.y = getHeight() / 2f
    }
}

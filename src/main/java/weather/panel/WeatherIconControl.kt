/*
 * Shows one weather icon frame from an indexed texture array. For precipitation icons other than
 * thunderstorm it adds a cloud overlay, and both bitmaps fade by the precipitation chance.
 * updateFromWeather picks the index through the stage's icon picker and then sets the chance,
 * while updateIntensity re-picks the frame for an intensity string. The bitmaps are created lazily
 * and reused by swapping textures.
 */
package weather.panel

import app.ui4.BaseControl
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.TextureRegion
import app.scene.WeatherStage
import app.telemetry.CrashReporting
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.icon.WeatherIcon

class WeatherIconControl(private val subTextures: Array<TextureRegion>) : BaseControl() {
    private var icon: TextureBitmap? = null
    private var precipitationCloudIcon: TextureBitmap? = null
    private var timestamp: Long = 0L
    @JvmField
    var iconIndex: Int = -1
    /**
     * NaN when the weather carries no precipitation data.
     */
    private var precipitationChance = Float.NaN

    private fun updateIcon(iconIndex: Int) {
        if (this.iconIndex == iconIndex && isVisible) return
        // On an unsupported index or -1 the control hides, but iconIndex keeps its old value, so a
        // later call with that same index only restores visibility at the early return below.
        val needVisible = iconIndex != WeatherIcon.UNSUPPORTED && iconIndex != -1
        isVisible = needVisible
        if (!needVisible) return
        if (this.iconIndex == iconIndex) return
        this.iconIndex = iconIndex
        val texture = subTextures[iconIndex]
        var icon = icon
        if (icon != null) {
            icon.textureRef = texture
        } else {
            icon = TextureBitmap(texture)
            icon.frameMode = 2
            addChild(icon)
            this.icon = icon
        }
        // Reset to fully opaque so that a non-precipitation icon drops any earlier fade.
        icon.alpha = 1f
        if (WeatherIcon.isPrecipitation(iconIndex) && iconIndex != WeatherIcon.THUNDERSTORM) {
            var precipitationCloudIcon = precipitationCloudIcon
            if (precipitationCloudIcon == null) {
                val cloudTexture = subTextures[WeatherIcon.PRECIPITATION_CLOUD]
                precipitationCloudIcon = TextureBitmap(cloudTexture)
                precipitationCloudIcon.frameMode = 2
                addChild(precipitationCloudIcon)
                this.precipitationCloudIcon = precipitationCloudIcon
            }
            precipitationCloudIcon.textureRef = subTextures[WeatherIcon.PRECIPITATION_CLOUD]
            precipitationCloudIcon.isVisible = true
            updatePrecipitationAlpha()
        } else {
            precipitationCloudIcon?.isVisible = false
        }
        // The control takes the main icon's size; the cloud overlay does not affect it.
        setSize(icon.width, icon.height)
    }

    private fun updatePrecipitationAlpha() {
        val alpha = WeatherIcon.computePrecipitationChanceAlpha(precipitationChance)
        icon?.alpha = alpha
        precipitationCloudIcon?.alpha = alpha
    }

    fun getTimestamp(): Long {
        return timestamp
    }

    fun getPrecipitationChance(): Float {
        return precipitationChance
    }

    fun getPrecipitationIntensity(): String {
        return WeatherIcon.findPrecipitationIntensity(iconIndex)
    }

    fun updateFromWeather(weather: MomentWeather, isForecast: Boolean) {
        val index = WeatherStage.instance.iconPicker.pickForDayTime(weather, isForecast)
        updateIcon(index)
        val precipitation = weather.sky.precipitation
        setPrecipitationChance(if (precipitation.have()) precipitation.probability else Float.NaN)
    }

    fun setTimestamp(value: Long) {
        timestamp = value
        if (value == 0L) {
            // A zero is reported as an error but is still stored.
            CrashReporting.reportError(IllegalStateException("value is 0"))
        }
    }

    fun setPrecipitationChance(value: Float) {
        // NaN never equals itself, so setting NaN always proceeds.
        if (this.precipitationChance == value) return
        this.precipitationChance = value
        if (WeatherIcon.isPrecipitation(iconIndex) && iconIndex != WeatherIcon.THUNDERSTORM) {
            updatePrecipitationAlpha()
        }
    }

    fun updateIntensity(intensity: String) {
        val index = WeatherIcon.pickFrameIndexForIntensity(iconIndex, intensity)
        updateIcon(index)
    }

    companion object
}

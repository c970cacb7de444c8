/*
 * Assigns the weather icon frame indices as consecutive integers in the init block, keeps a
 * parallel table of names, and classifies frames as rain, snow, thunderstorm or mixed
 * precipitation. findPrecipitationType collapses light and heavy variants to a base frame,
 * findPrecipitationIntensity reads the variant back as a string, and pickFrameIndexForIntensity
 * combines the two to move a frame to another intensity. computePrecipitationChanceAlpha turns a
 * precipitation chance into an alpha.
 */
package yo.lib.mp.model.weather.icon

import app.core.Log2 as Log
import math.MathUtil

object WeatherIcon {
    val CLEAR: Int
    val FAIR: Int
    val PARTLY_CLOUDY: Int
    val MOSTLY_CLOUDY: Int
    val CLEAR_NIGHT: Int
    val FAIR_NIGHT: Int
    val PARTLY_CLOUDY_NIGHT: Int
    val MOSTLY_CLOUDY_NIGHT: Int
    val OVERCAST: Int
    val LIGHT_RAIN: Int
    val RAIN: Int
    val HEAVY_RAIN: Int
    val LIGHT_SNOW: Int
    val SNOW: Int
    val HEAVY_SNOW: Int
    val THUNDERSTORM: Int
    val UNSUPPORTED: Int
    val DUST: Int
    val FOG: Int
    val HAZE: Int
    val SMOKE: Int
    val THICK_MIST: Int
    val PRECIPITATION_CLOUD: Int
    val THUNDERSTORM_CLOUD: Int
    val LOCK: Int
    val SNOW_AND_RAIN: Int
    /**
     * Must stay declared above init, because initializers and init blocks run in textual order;
     * that way it is 0 when CLEAR is assigned.
     */
    private var INDEX = 0
    val BOUNDS: Int
    val names: Array<String>
    private const val LOW_PRECIPITATION_CHANCE_ALPHA = 0.6f
    private const val HIGH_PRECIPITATION_CHANCE_ALPHA = 1f
    private const val LOW_PRECIPITATION_CHANCE = 0.35f
    private const val HIGH_PRECIPITATION_CHANCE = 0.8f

    init {
        // Values follow line order: CLEAR is 0, SNOW_AND_RAIN is 25 and BOUNDS is 26. Inserting a
        // line shifts every later value.
        CLEAR = INDEX++
        FAIR = INDEX++
        PARTLY_CLOUDY = INDEX++
        MOSTLY_CLOUDY = INDEX++
        CLEAR_NIGHT = INDEX++
        FAIR_NIGHT = INDEX++
        PARTLY_CLOUDY_NIGHT = INDEX++
        MOSTLY_CLOUDY_NIGHT = INDEX++
        OVERCAST = INDEX++
        LIGHT_RAIN = INDEX++
        RAIN = INDEX++
        HEAVY_RAIN = INDEX++
        LIGHT_SNOW = INDEX++
        SNOW = INDEX++
        HEAVY_SNOW = INDEX++
        THUNDERSTORM = INDEX++
        UNSUPPORTED = INDEX++
        DUST = INDEX++
        FOG = INDEX++
        HAZE = INDEX++
        SMOKE = INDEX++
        THICK_MIST = INDEX++
        PRECIPITATION_CLOUD = INDEX++
        THUNDERSTORM_CLOUD = INDEX++
        LOCK = INDEX++
        SNOW_AND_RAIN = INDEX++
        BOUNDS = INDEX++
        names = Array(INDEX) {""}
        // The table has 27 slots, one per constant including BOUNDS, so a new constant also needs
        // its own name line here.
        names[CLEAR] = "clear"
        names[FAIR] = "fair"
        names[PARTLY_CLOUDY] = "partlyCloudy"
        names[MOSTLY_CLOUDY] = "mostlyCloudy"
        names[CLEAR_NIGHT] = "clear_night"
        names[FAIR_NIGHT] = "fair_night"
        names[PARTLY_CLOUDY_NIGHT] = "partlyCloudy_night"
        names[MOSTLY_CLOUDY_NIGHT] = "mostlyCloudy_night"
        names[OVERCAST] = "cloudy"
        names[LIGHT_RAIN] = "lightRain"
        names[RAIN] = "rain"
        names[HEAVY_RAIN] = "heavyRain"
        names[LIGHT_SNOW] = "lightSnow"
        names[SNOW] = "snow"
        names[HEAVY_SNOW] = "heavySnow"
        names[THUNDERSTORM] = "thunderstorm"
        names[UNSUPPORTED] = "unsupported"
        names[DUST] = "dust"
        names[FOG] = "fog"
        names[HAZE] = "haze"
        names[SMOKE] = "smoke"
        names[THICK_MIST] = "thickMist"
        names[PRECIPITATION_CLOUD] = "precipitationCloud"
        names[THUNDERSTORM_CLOUD] = "thunderCloud"
        names[LOCK] = "lock"
        names[SNOW_AND_RAIN] = "snowAndRain"
        names[BOUNDS] = "bounds"
    }

    /**
     * Only the three rain intensities count as rain here; SNOW_AND_RAIN does not.
     */
    fun isRain(frameIndex: Int): Boolean {
        return frameIndex == RAIN || frameIndex == LIGHT_RAIN || frameIndex == HEAVY_RAIN
    }

    private fun isSnow(frameIndex: Int): Boolean {
        return frameIndex == SNOW || frameIndex == LIGHT_SNOW || frameIndex == HEAVY_SNOW
    }

    /**
     * E.g. LIGHT_SNOW (12) gives SNOW (13) and HEAVY_RAIN gives RAIN. THUNDERSTORM and
     * SNOW_AND_RAIN map to themselves, and anything else gives -1.
     */
    fun findPrecipitationType(frameIndex: Int): Int {
        if (frameIndex == SNOW_AND_RAIN) {
            return SNOW_AND_RAIN
        }
        if (isRain(frameIndex)) {
            return RAIN
        }
        if (isSnow(frameIndex)) {
            return SNOW
        }
        return if (frameIndex == THUNDERSTORM) THUNDERSTORM else -1
    }

    /**
     * Rain variants, thunderstorm and snow-and-rain rank 5, snow variants rank 4, and all other
     * frames rank 0.
     */
    fun getImportanceIndex(frameIndex: Int): Int {
        if (isRain(frameIndex) || frameIndex == THUNDERSTORM || frameIndex == SNOW_AND_RAIN) {
            return 5
        }
        return if (isSnow(frameIndex)) 4 else 0
    }

    /**
     * A value outside 0..26, such as the -1 from findPrecipitationType, is out of range for the
     * table and throws.
     */
    fun getName(icon: Int): String {
        return names[icon]
    }

    @JvmStatic
    fun isPrecipitation(frameIndex: Int): Boolean {
        return isRain(frameIndex) || isSnow(frameIndex) || frameIndex == THUNDERSTORM || frameIndex == SNOW_AND_RAIN
    }

    @JvmStatic
    fun computePrecipitationChanceAlpha(precipitationChance: Float): Float {
        // When no chance is known, the icon is drawn fully opaque. Otherwise the chance is mapped
        // from 0.35..0.8 onto alpha 0.6..1.
        return if (precipitationChance.isNaN())
            HIGH_PRECIPITATION_CHANCE_ALPHA
        else
            MathUtil.mapRange(
                precipitationChance,
                LOW_PRECIPITATION_CHANCE,
                HIGH_PRECIPITATION_CHANCE,
                LOW_PRECIPITATION_CHANCE_ALPHA,
                HIGH_PRECIPITATION_CHANCE_ALPHA
            )
    }

    /**
     * Every frame other than the light and heavy rain or snow frames reads as regular,
     * non-precipitation frames included.
     */
    fun findPrecipitationIntensity(frameIndex: Int): String {
        if (frameIndex == LIGHT_RAIN || frameIndex == LIGHT_SNOW) {
            return "light"
        }
        if (frameIndex == HEAVY_RAIN || frameIndex == HEAVY_SNOW) {
            return "heavy"
        }
        return "regular"
    }

    fun pickFrameIndexForIntensity(frameIndex: Int, intensity: String): Int {
        val precipitationType = findPrecipitationType(frameIndex)
        // The logged type is always -1 here, and the frame is returned unchanged.
        if (precipitationType == -1) {
            Log.log("Not a precipitation, type=$precipitationType, frameIndex=$frameIndex")
            return frameIndex
        }
        // E.g. HEAVY_SNOW asked for regular becomes SNOW.
        if (intensity == "regular") {
            return precipitationType
        }
        // Starting from the input leaves THUNDERSTORM, SNOW_AND_RAIN and unrecognised intensity
        // strings unchanged. RAIN with heavy becomes HEAVY_RAIN (11).
        var result = frameIndex
        if (precipitationType == RAIN) {
            if (intensity == "light") {
                result = LIGHT_RAIN
            } else if (intensity == "heavy") {
                result = HEAVY_RAIN
            }
        } else if (precipitationType == SNOW) {
            if (intensity == "light") {
                result = LIGHT_SNOW
            } else if (intensity == "heavy") {
                result = HEAVY_SNOW
            }
        }
        return result
    }
}

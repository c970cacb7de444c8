/*
 * Translates comma-separated English sky-condition text into the current locale and caches each
 * result by its input string. get splits the text on commas and passes each part to getLocalToken.
 * That method removes an intensity word, one qualifier prefix, a trailing vicinity descriptor and
 * a trailing showers or drizzle word. It then translates what is left through phenomMap and joins
 * the pieces back in a fixed order. A listener that get registers on Strings.onChange during its
 * first call empties the cache.
 */
package yo.lib.mp.model.weather

import i18n.Strings

object SkyDescriptionLocale {
    private var ourLastDescriptor = "In Vicinity"
    private var ourLastDescriptorKey = "In Vicinity"

    /**
     * Checked first. At most one entry is stripped, and only when the token starts with it.
     */
    private val prefix0Map: Map<String, String> by lazy {
        val result = HashMap<String, String>()
        result["Light"] = "Light"
        result["Heavy"] = "Heavy"
        result
    }

    /**
     * Checked after the intensity word, so "Light Freezing Rain" gets both an intensity part and a
     * qualifier part.
     */
    private val prefixMap: Map<String, String> by lazy {
        val result = HashMap<String, String>()
        result["Shallow"] = "Shallow"
        result["Partial"] = "Partial"
        result["Patches"] = "Patches"
        result["Freezing"] = "Freezing"
        result["Blowing"] = "Blowing"
        result["Low Drifting"] = "Low Drifting"
        result
    }

    /**
     * Each key is the trailing English word. Its value is the key passed to Strings.localize and
     * is placed after the phenomenon in the output.
     */
    private val postfixMap: Map<String, String> by lazy {
        val result = HashMap<String, String>()
        result["Showers"] = "Shower"
        result["Drizzle"] = "Drizzle"
        result
    }

    /**
     * Matches the phrase left after prefixes and suffixes are removed. Several inputs share one
     * key: "Overcast" and "Cloudy" both localize "Cloudy".
     */
    private val phenomMap: Map<String, String> by lazy {
        val result = HashMap<String, String>()
        result["Clear"] = "Clear"
        result["Fair"] = "Fair"
        result["Cloudy"] = "Cloudy"
        result["Overcast"] = "Cloudy"
        result["Rain"] = "Rain"
        result["Sleet"] = "Sleet"
        result["Snow"] = "Snow"
        result["Showers"] = "Shower"
        result["Hail"] = "Hail"
        result["Thunderstorm"] = "Thunderstorm"
        result["Fog"] = "Fog"
        result["Mist"] = "Mist"
        result["Smoke"] = "Smoke"
        result["Sand"] = "Sand"
        result["Haze"] = "Haze"
        result["Spray"] = "Spray"
        result["Drizzle"] = "Drizzle"
        result["Snow And Thunder"] = "Snow And Thunder"
        result["Thunderstorm Rain"] = "Rain And Thunder"
        result["Thunderstorms and Rain"] = "Rain And Thunder"
        result["Sleet Showers"] = "Sleet Showers"
        result["Snow Showers"] = "Snow Showers"
        result["Partly Cloudy"] = "Partly Cloudy"
        result["Mostly Cloudy"] = "Mostly Cloudy"
        result["Showers With Thunder"] = "Shower With Thunder"
        result["Rain And Thunder"] = "Rain And Thunder"
        result["Snow Grains"] = "Snow Grains"
        result["Ice Crystals"] = "Ice Crystals"
        result["Ice Pellets"] = "Ice Pellets"
        result["Small Hail"] = "Small Hail"
        result["Unknown Precipitation"] = "Unknown Precipitation"
        result["Volkanic Ash"] = "Volkanic Ash"
        result["Widespread Dust Haze"] = "Widespread Dust Haze"
        result["Well Developed Dust / Sand Whirls"] = "Sand Whirls"
        result["Scattered Clouds"] = "Scattered Clouds"
        result
    }

    private var onLocaleChange: (() -> Unit)? = null

    @JvmStatic
    fun get(text: String): String {
        // The null check makes sure the listener is added only once across calls.
        if (onLocaleChange == null) {
            // Cached translations become stale when the locale changes
            onLocaleChange = { ourTextToLocalMap.clear() }
            Strings.onChange.add((onLocaleChange)!!)
        }
        // The cache is keyed by the raw text, so the same condition written with different spacing
        // is translated and stored separately.
        return ourTextToLocalMap.getOrPut(text) { getImpl(text) }
    }

    private fun getImpl(s: String): String {
        // An empty input gives one empty token, and the result is an empty string.
        val tokens = s.split(",").toTypedArray()
        var result = ""
        tokens.forEach {
            val token = getLocalToken(it)
            if ("" != result) result += ", "
            result += token
        }
        return result
    }

    private fun getLocalToken(raw: String): String {
        var s = raw.trim { it <= ' ' }
        var localString: String? = null

        for (prefix in prefix0Map.keys) {
            if (s.indexOf(prefix) == 0) {
                localString = Strings.localize(prefix0Map.getValue(prefix))
                s = s.substring(prefix.length).trim { it <= ' ' }
                break
            }
        }

        var localString1: String? = null
        for (prefix in prefixMap.keys) {
            if (s.indexOf(prefix) == 0) {
                localString1 = Strings.localize(prefixMap.getValue(prefix))
                s = s.substring(prefix.length).trim { it <= ' ' }
                break
            }
        }

        var localString2: String? = null
        val isDescriptionIndex = s.lastIndexOf(ourLastDescriptor)
        // Works as an endsWith test. The -1 check is needed because when s is exactly one
        // character shorter than the descriptor, both sides of the comparison equal -1.
        if (isDescriptionIndex.toFloat() == s.length.toFloat() - ourLastDescriptor.length && isDescriptionIndex != -1) {
            s = s.substring(0, isDescriptionIndex).trim { it <= ' ' }
            localString2 = Strings.localize(ourLastDescriptorKey)
        }

        var localString3: String? = null
        // Only the exact text "Snow Showers" keeps its suffix and is looked up whole.
        if ("Snow Showers" != s) {
            for (postfix in postfixMap.keys) {
                val index = s.lastIndexOf(postfix)
                // Skips any postfix that is not at the very end. Index 0 is rejected, so a token
                // that is only "Showers" or "Drizzle" stays as the phenomenon.
                if (index.toFloat() != s.length.toFloat() - postfix.length || index == -1 || index == 0) {
                    continue
                }
                s = s.substring(0, index).trim { it <= ' ' }
                localString3 = Strings.localize(postfixMap.getValue(postfix))
                break
            }
        }

        // A phenomenon not found in the map keeps its trimmed English text.
        val localPhenom = phenomMap[s]?.let { Strings.localize(it) }
        if (localPhenom != null) s = localPhenom

        // The order is intensity, qualifier, phenomenon, postfix, descriptor. For "Light Rain
        // Showers In Vicinity", Light and In Vicinity are removed first. In "Rain Showers", the
        // word Showers is found at index 5 (12 minus 7) and removed, which leaves Rain. The output
        // is the localized Light, Rain, Shower and In Vicinity.
        val local0Part = localString?.let { "$it " } ?: ""
        val localPrefixPart = if (localString1 != null) "$local0Part$localString1 " else local0Part
        val localPartWithPhenom = localPrefixPart + s
        val localPostfixPart = localString3?.let { "$localPartWithPhenom $it" } ?: localPartWithPhenom
        return localString2?.let { "$localPostfixPart $it" } ?: localPostfixPart
    }

    private val ourTextToLocalMap = HashMap<String, String>()
}

/*
 * Maps unit ids to the text shown after a formatted value. Most map values are string keys that
 * getPostfix resolves through Strings.get, while getPostfixOrNull returns the raw map value for
 * the caller to resolve.
 */
package app.units

import app.core.Log2
import i18n.Strings

/**
 * Returns postfixes for units
 */
object UnitPostfixes {

    /**
     * Built once on first use; "c" and "f" hold literal degree text rather than an id_unit_short_
     * key, yet getPostfix still passes them through Strings.get.
     */
    private val postfixes: HashMap<String, String> by lazy {
        HashMap<String, String>().apply {
            this.put("c", "°C")
            this.put("f", "°F")
            this.put("mm", "id_unit_short_millimetres")
            this.put("cm", "id_unit_short_centimetres")
            this.put("m", "id_unit_short_metres")
            this.put("km", "id_unit_short_kilometres")
            this.put("foot", "id_unit_short_feet")
            this.put("mile", "id_unit_short_miles")

            this.put("mph", "id_unit_short_miles_per_hour")
            this.put("kph", "id_unit_short_kilometres_per_hour")
            this.put("mps", "id_unit_short_metres_per_second")
            this.put("knot", "id_unit_short_knots")
            this.put("beaufort", "id_unit_short_beaufort")
            this.put("mbar", "id_unit_short_millibar")
            this.put("kpa", "id_unit_short_kilopascal")
            this.put("hpa", "id_unit_short_hectopascal")
            this.put("in", "id_unit_short_inches")
        }
    }

    @JvmStatic
    fun getPostfix(unitId: String): String {
        val key = getPostfixMap()[unitId]
        if (key != null) {
            return Strings.get(key)
        }

        if ("in" == unitId) {
            return "\""
        } else if ("c" == unitId) {
            return "°C"
        } else if ("f" == unitId) {
            return "°F"
        }
        // An id with neither a map entry nor a fallback is logged and yields an empty postfix.
        Log2.error("Units.getPostfix(), postix not found, unitId=$unitId")
        return ""
    }

    private fun getPostfixMap(): HashMap<String, String> {
        return postfixes
    }

    @JvmStatic
    fun getPostfixOrNull(unitId: String): String? {
        return getPostfixMap().get(unitId)
    }
}

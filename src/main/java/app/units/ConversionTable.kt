/*
 * Holds how many decimals a formatted value gets, keyed first by aspect id and then by unit id;
 * getDecimals reads the decimals property of the stored JsonErrorMapper.
 */
package app.units

class ConversionTable {

    private val aspects = HashMap<String, HashMap<String, JsonErrorMapper>>().apply {
        this["distance"] = HashMap<String, JsonErrorMapper>().apply {
            this["km"] = JsonErrorMapper(0)
            this["mile"] = JsonErrorMapper(0)
        }
        this["pressure"] = HashMap<String, JsonErrorMapper>().apply {
            this["kpa"] = JsonErrorMapper(1)
            this["in"] = JsonErrorMapper(2)
        }
        this["pressure_trend"] = HashMap<String, JsonErrorMapper>().apply {
            this["in"] = JsonErrorMapper(2)
            this["kpa"] = JsonErrorMapper(1)
            this["hpa"] = JsonErrorMapper(1)
            this["mm"] = JsonErrorMapper(1)
        }
        this["rain_rate"] = HashMap<String, JsonErrorMapper>().apply {
            this["mm"] = JsonErrorMapper(1)
            this["in"] = JsonErrorMapper(2)
        }
    }

    /**
     * A missing aspect or unit also gives 0: "pressure"/"hpa" has no entry and gives 0, while
     * "pressure_trend"/"hpa" gives 1.
     */
    fun getDecimals(aspectId: String, unitId: String): Int {
        // -1 stands for "not set" and falls back to 0
        return aspects[aspectId]?.get(unitId)?.decimals?.takeIf { it != -1 } ?: 0
    }
}

/*
 * Registers, per aspect, a map from unit id to either the marker string "base" or a Converter, and
 * answers lookups over those maps. The init block fills GrandpaController's aspect map,
 * getAspectUnits reads one aspect's unit map, and the lazy groupIndex inverts all of them into
 * unit id to aspect ids. Every conversion passes through the aspect's base unit: toBase turns a
 * value in its unit into the base unit, and fromBase turns a base value into its unit.
 */
package app.units

object AspectUnitIndex {

    /**
     * Built on first access from whatever the aspect map holds at that moment; aspects or units
     * added later never appear. A unit shared by several aspects, such as "mm" or "in" (rain_rate
     * and pressure), lists every aspect it belongs to.
     */
    private val groupIndex: HashMap<String, MutableList<String>> by lazy {
        val index = HashMap<String, MutableList<String>>()
        for (aspectId in GrandpaController.getAspectMap().keys) {
            val unitMap = checkNotNull(GrandpaController.getAspectMap().get(aspectId))
            for (unitId in unitMap.keys) {

                var uses: MutableList<String>? = index.get(unitId)
                if (uses == null) {
                    uses = ArrayList()
                    index.put(unitId, uses)
                }
                uses.add(aspectId)
            }
        }
        index
    }

    @JvmStatic
    fun getAspectUnits(id: String): Map<String, Any>? {
        return GrandpaController.getAspectMap().get(id)
    }

    private fun getIndex(): HashMap<String, MutableList<String>> {
        return groupIndex
    }

    /**
     * Returns null for a unit that no aspect contains.
     */
    fun getAspectsForUnit(unitId: String): List<String>? {
        val getIndex = getIndex()
        return getIndex.get(unitId)
    }

    /**
     * Throws IllegalStateException when the aspect has no unit map.
     */
    fun requireAspectUnits(id: String): Map<String, Any> {
        return getAspectUnits(id) ?: error("Required value was null.")
    }

    init {
        GrandpaController.getAspectMap().put("temperature", HashMap<String, Any>().apply {
            put("c", "base")
            put("f", object : Converter {
                override fun toBase(value: Double): Double {
                    // Example: 212 °F gives (212 - 32) / 1.8 = 100 °C.
                    return (value - 32) / 1.8f
                }
                override fun fromBase(value: Double): Double {
                    return value * 1.8f + 32f
                }
            })
        })
        GrandpaController.getAspectMap().put("distance", HashMap<String, Any>().apply {
            put("m", "base")
            put("km", linearConverter(1000.0))
            put("foot", linearConverter(0.3048))
            put("mile", linearConverter(1609.3441247940063))
        })
        GrandpaController.getAspectMap().put("rain_rate", HashMap<String, Any>().apply {
            put("mm", "base")
            put("in", linearConverter(25.399999618530273))
        })
        GrandpaController.getAspectMap().put("wind_speed", HashMap<String, Any>().apply {
            put("mps", "base")
            put("kph", linearConverter(0.2777777777777778))
            put("mph", linearConverter(0.44704003228081596))
            put("knot", linearConverter(0.5144444444444445))
            put("beaufort", beaufortConverter())
        })
        GrandpaController.getAspectMap().put("pressure", HashMap<String, Any>().apply {
            put("mbar", "base")
            put("mm", linearConverter(1.3332239))
            // Both "mbar" and "hpa" are base markers, so converting between them returns the value
            // unchanged.
            put("hpa", "base")
            put("in", linearConverter(33.8638875405411))
        })
    }

    private fun beaufortConverter(): Converter {
        return BeaufortConverter()
    }

    private fun linearConverter(value: Double): Any {
        return LinearConverter(value)
    }

    interface Converter {
        fun toBase(value: Double): Double
        fun fromBase(value: Double): Double

    }

    class BeaufortConverter : Converter {
        override fun toBase(value: Double): Double {
            return 0.0
        }

        override fun fromBase(value: Double): Double {
            // Divides the base value by nearly the same factor as the "knot" entry, then returns
            // the first band whose upper bound the result does not exceed; e.g. 10 gives about
            // 19.4, which is at most 21, so the result is 5.
            val knot = value / 0.5144445f
            // Only exactly 0 maps to 0; any positive value up to 3 gives 1.
            if (knot == 0.0) {
                return 0.0
            } else if (knot <= 3) {
                return 1.0
            } else if (knot <= 6) {
                return 2.0
            } else if (knot <= 10) {
                return 3.0
            } else if (knot <= 15) {
                return 4.0
            } else if (knot <= 21) {
                return 5.0
            } else if (knot <= 27) {
                return 6.0
            } else if (knot <= 33) {
                return 7.0
            } else if (knot <= 40) {
                return 8.0
            } else if (knot <= 47) {
                return 9.0
            } else if (knot <= 55) {
                return 10.0
            } else if (knot <= 63) {
                return 11.0
            } else {
                return 12.0
            }
        }


    }

    /**
     * factor is how many base units one of this unit equals, so toBase multiplies and fromBase
     * divides; with "km" (1000), 3 km gives 3000 m and 500 m gives 0.5 km.
     */
    class LinearConverter(private val factor: Double): Converter {

        override fun toBase(value: Double): Double {
           return value * factor
        }

        override fun fromBase(value: Double): Double {
            return value / factor
        }
    }
}

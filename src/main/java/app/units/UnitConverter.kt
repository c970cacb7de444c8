package app.units

object UnitConverter {
    /**
     * Converts in two steps through the unit marked "base": source to base, then base to target.
     * Either unit missing from the map gives NaN.
     */
    private fun convertWithGroup(unitMap: Map<String, Any>, unitFromId: String, unitToId: String, value: Float): Float {
        var v = value
        var converter: Any? = unitMap[unitFromId] ?: return Float.NaN
        // A "base" entry needs no conversion step; any other entry is cast to a Converter.
        val basicFrom = converter is String && "base" == converter
        if (!basicFrom) {
            v = (converter as AspectUnitIndex.Converter).toBase(v.toDouble()).toFloat()
        }
        converter = unitMap[unitToId] ?: return Float.NaN
        // Any String entry for the target skips the second step.
        val basicTo = converter is String || "base" == converter
        if (!basicTo) {
            v = (converter as AspectUnitIndex.Converter).fromBase(v.toDouble()).toFloat()
        }
        return v
    }
    /**
     * Converts a value between two units through the base unit of the aspect groups
     * that contain the source unit.
     */
    fun convert(from: String, to: String, value: Float): Float {
        // NaN input is passed through without looking up groups.
        if (java.lang.Float.isNaN(value)) return Float.NaN
        val groups = AspectUnitIndex.getAspectsForUnit(from)
        // A unit that no aspect group knows is treated as a fatal error rather than a NaN result.
        if (groups == null) {
            throw RuntimeException("groups is null, from=$from, to=$to")
        }
        var result = Float.NaN
        // Every group containing the source unit is tried in turn; the loop stops at the first
        // result that is not NaN, and NaN is returned if no group converts the value.
        for(aspect in groups) {
            val unitMap = AspectUnitIndex.getAspectUnits(aspect)?:continue
            result = convertWithGroup(unitMap, from, to, value)
            if (!java.lang.Float.isNaN(result)) break
        }
        return result
    }
}

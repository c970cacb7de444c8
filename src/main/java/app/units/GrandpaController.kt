package app.units

/**
 * Holds the shared aspect map: for each aspect id ("temperature", "pressure"...), its unit ids,
 * each mapped to "base" or to the converter from and to the base unit. AspectUnitIndex fills it.
 */
object GrandpaController {
    private val aspectMap = HashMap<String, HashMap<String, Any>>()

    @JvmStatic
    fun getAspectMap(): HashMap<String, HashMap<String, Any>> = aspectMap
}

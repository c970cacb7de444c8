/*
 * Holds the ids of bundled landscapes along with helpers that recognize them, strip their shared
 * prefix and map legacy ids to current ones; IDS is the array exposed to other code.
 */
package yo.lib.mp.model.landscape

import app.core.DebugFlags

object NativeLandscapeIds {
    const val NATIVE_ID_PREFIX = "com.yowindow."
    const val ID_LANDSCAPE_VILLAGE = "com.yowindow.village2"
    const val ID_LANDSCAPE_CLASSIC = "com.yowindow.village"
    const val ID_LANDSCAPE_OCEAN = "com.yowindow.ocean"
    const val ID_LANDSCAPE_STATION = "com.yowindow.station"
    const val ID_LANDSCAPE_TOWN = "com.yowindow.town"
    const val ID_LANDSCAPE_VALLEY = "com.yowindow.valley"
    const val ID_LANDSCAPE_AIRPORT = "com.yowindow.airport"
    const val ID_LANDSCAPE_SKY = "com.yowindow.sky"
    const val ID_LANDSCAPE_SEASIDE = "com.yowindow.seaside"
    const val ID_LANDSCAPE_AMERICANA = "com.yowindow.americana"
    const val ID_LANDSCAPE_ORIENTAL = "com.yowindow.oriental"

    @JvmStatic
    fun findShortId(fullId: String): String {
        val i = fullId.indexOf(NATIVE_ID_PREFIX)
        if (i == -1) throw RuntimeException("fullId must start with native landscape prefix")
        return fullId.substring(NATIVE_ID_PREFIX.length)
    }

    @JvmStatic
    fun isNative(id: String?): Boolean {
        // Null gives false, and the prefix must start at index 0, not merely appear somewhere in
        // the id.
        return id != null && id.indexOf(NATIVE_ID_PREFIX) == 0
    }

    /**
     * Only one lookup is done, with no chaining: village2 maps to "com.yowindow.village" and
     * village maps to "com.yowindow.classic", while unmapped ids are returned unchanged.
     */
    fun oldIdToNewId(landscapeId: String): String {
        return legacyMap[landscapeId] ?: landscapeId
    }

    // legacy id -> current id
    private val legacyMap: Map<String, String> = mapOf(
        ID_LANDSCAPE_CLASSIC to "com.yowindow.classic",
        ID_LANDSCAPE_VILLAGE to ID_LANDSCAPE_CLASSIC,
    )

    private val releaseIds = arrayOf<String>(
        ID_LANDSCAPE_CLASSIC,
        ID_LANDSCAPE_VILLAGE,
        ID_LANDSCAPE_OCEAN,
        ID_LANDSCAPE_STATION,
        ID_LANDSCAPE_TOWN,
        ID_LANDSCAPE_VALLEY,
        ID_LANDSCAPE_AIRPORT,
        ID_LANDSCAPE_SKY,
        ID_LANDSCAPE_SEASIDE,
        ID_LANDSCAPE_AMERICANA,
        ID_LANDSCAPE_ORIENTAL,
    )

    /**
     * Both branches build a separate array with the same entries and order as releaseIds, so
     * writes to IDS never alter releaseIds.
     */
    @JvmField
    val IDS = if (DebugFlags.isDebug) ArrayList<String>().also { it.addAll(releaseIds) }.toTypedArray() else releaseIds.copyOf()
}

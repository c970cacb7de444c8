/*
 * Identifies a radar tile by its coordinate, time moment and layer, reads x, y and zoom from the
 * coordinate, and carries a mutable high-resolution flag.
 */
package radar.tiles

open class TileParams(
    val baseTileParams: TileCoordinate,
    val timeMoment: TimeMoment,
    val api: RadarLayer
) {
    val x: Int
        get() = baseTileParams.x

    val y: Int
        get() = baseTileParams.y

    val zoom: Int
        get() = baseTileParams.zoom


    var isHighRes: Boolean = false

    constructor(x: Int, y: Int, z: Int, timeMoment: TimeMoment, api: RadarLayer) : this(
        TileCoordinate(x, y, z),
        timeMoment,
        api
    )

    /**
     * Copies isHighRes across, which the primary constructor would leave false.
     */
    constructor(tileParams: TileParams) : this(
        tileParams.x,
        tileParams.y,
        tileParams.zoom,
        tileParams.timeMoment,
        tileParams.api
    ) {
        isHighRes = tileParams.isHighRes
    }

    /**
     * Equality ignores api and isHighRes, so the same coordinate and time moment on two layers
     * compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other is TileParams) {
            return baseTileParams == other.baseTileParams && timeMoment == other.timeMoment
        }
        return false
    }

    /**
     * Hashes the coordinate alone, which stays consistent with equals because equal params share a
     * coordinate.
     */
    override fun hashCode(): Int {
        return baseTileParams.hashCode()
    }

    override fun toString(): String {
        return "$baseTileParams, period=${timeMoment.label}, highRes=$isHighRes, layerId=${api.layerId}"
    }
}

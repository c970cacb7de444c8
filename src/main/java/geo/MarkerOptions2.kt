/*
 * Holds the options for a map marker: an icon given either as a bitmap object or as a resource id,
 * plus a position and an alpha.
 */
package geo

class MarkerOptions2 {
    private val alpha: Float
    var bitmap: Any? = null
        private set
    val iconResId: Int
    var label: String? = null
        private set
    val position: LatLng2

    /**
     * A bitmap marker gets iconResId 0.
     */
    constructor(bitmap: Any, position: LatLng2, alpha: Float) {
        this.iconResId = 0
        this.bitmap = bitmap
        this.position = position
        this.alpha = alpha
    }

    constructor(iconResId: Int, position: LatLng2, alpha: Float) {
        this.iconResId = iconResId
        this.position = position
        this.alpha = alpha
    }

    /**
     * Only iconResId, position and alpha are compared, so two bitmap markers at the same position
     * and alpha are equal even when their bitmaps differ; Float.compare matches Float's hashCode.
     */
    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        if (obj !is MarkerOptions2) {
            return false
        }
        return iconResId == obj.iconResId && position == obj.position && java.lang.Float.compare(
            alpha,
            obj.alpha
        ) == 0
    }

    override fun hashCode(): Int {
        return (iconResId.hashCode() * 31 + position.hashCode()) * 31 + alpha.hashCode()
    }

    override fun toString(): String {
        return "YoMarkerOptions(iconResId=$iconResId, position=$position, alpha=$alpha)"
    }
}

/*
 * Describes a map's visible area as a bounding box plus its four corner points, compared by value.
 */
package geo

class VisibleRegion2(
    val bounds: GeoBounds,
    private val farRight: LatLng2,
    private val nearRight: LatLng2,
    private val nearLeft: LatLng2,
    private val farLeft: LatLng2
) {
    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        if (obj !is VisibleRegion2) {
            return false
        }
        if (bounds != obj.bounds || farRight != obj.farRight || nearRight != obj.nearRight || nearLeft != obj.nearLeft || farLeft != obj.farLeft) {
            return false
        }
        return true
    }

    /**
     * Folds all five fields in the same order as equals, using multiplier 31, so equal regions
     * give equal hashes.
     */
    override fun hashCode(): Int {
        return ((((bounds.hashCode() * 31 + farRight.hashCode()) * 31 + nearRight.hashCode()) * 31 + nearLeft.hashCode()) * 31 + farLeft.hashCode())
    }

    override fun toString(): String {
        return "YoVisibleRegion(bounds=$bounds, farRight=$farRight, nearRight=$nearRight, nearLeft=$nearLeft, farLeft=$farLeft)"
    }
}

package geo

/**
 * A marker placed on a map.
 */
interface MapMarker {
    val id: String

    var isVisible: Boolean

    /**
     * Opens the marker's info bubble.
     */
    fun showBubble()
}

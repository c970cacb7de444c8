package geom

/**
 * A rectangle on the window, by its top-left corner and size, as a window animation runs from
 * one to another. [Bounds] is the screen area, by its edges, that a window request is anchored to.
 */
data class Rect(val x: Float, val y: Float, val width: Float, val height: Float) {

    data class Bounds(val left: Float, val top: Float, val right: Float, val bottom: Float)
}

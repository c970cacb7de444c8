package clockwidget

/**
 * The measured size of one laid-out item, in pixels.
 */
class TextSize(val width: Int, val height: Int)

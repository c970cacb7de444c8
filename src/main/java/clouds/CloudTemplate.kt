package clouds

/**
 * How a clouds mode ("fair", "partlyCloudy", "mostlyCloudy") fills the sky: the offset of the
 * cloud layer and its density, within 0..1.5.
 */
class CloudTemplate(private val offset: Float, private val density: Float) {
    fun offset(): Float = offset

    fun density(): Float = density

    override fun toString(): String = "CloudTemplate(offset=$offset, density=$density)"
}

/*
 * Pairs a packed colour with a separate float alpha.
 */
package color

class AlphaColor(@JvmField var color: Int = 0, @JvmField var alpha: Float = 0f) {
    override fun toString(): String {
        return "color=" + ColorUtil.toHexString(color) + ", alpha=" + alpha
    }
}

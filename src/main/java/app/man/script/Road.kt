package app.man.script

/**
 * Colours of a woman's jacket (0xRRGGBB, no alpha), picked at random by WomanAvatarPart: warm and
 * deep shades that stand out from the coat colours of [ClipRect].
 */
class Road private constructor() {
    private val jackets = intArrayOf(0xb03a2a, 0x2a5a9a, 0xd8a040, 0x3a7a5a, 0x7a3a7a, 0xe0e0d8, 0x4a4a4a, 0xc86a8a)

    fun colors(): IntArray = jackets

    companion object {
        @JvmField
        val instance = Road()
    }
}

package app.man.script

/**
 * Colours a woman's clothes are drawn from (0xRRGGBB, no alpha): WomanAvatarPart picks one entry
 * of a list at random, so an entry listed twice is twice as likely. The lists are shared, not
 * copied: callers only read them.
 */
class ClipRect private constructor() {
    private val clothes = intArrayOf(0x8a2a3a, 0x2a4a7a, 0x4a6a3a, 0xc89a5a, 0x6a3a6a, 0xd8d0c0, 0x3a3a3a, 0xa84a2a, 0x5a7a9a, 0xe0a0a0)
    private val skirts = intArrayOf(0x2a2a2a, 0x2a2a2a, 0x3a3a5a, 0x6a2a2a, 0x5a4a3a, 0x8a8a8a, 0x2a4a3a)
    private val boots = intArrayOf(0x1a1a1a, 0x1a1a1a, 0x3a2418, 0x5a3a24, 0x8a2a2a, 0xc8b090)
    private val bags = intArrayOf(0x3a2418, 0x1a1a1a, 0x8a1a1a, 0xc8a070, 0x2a3a6a, 0xe8e0d0)

    fun colors(): IntArray = clothes

    fun skirtColors(): IntArray = skirts

    fun bootColors(): IntArray = boots

    fun bagColors(): IntArray = bags

    companion object {
        @JvmField
        val instance = ClipRect()
    }
}

package app.windows

import kotlin.random.Random

/**
 * Hands out the light colour of the next lit window frame of a [WindowSheet].
 *
 * Scenes call it once per room, in the order they add the rooms' quads, and pass the value to
 * [WindowSheet.addWindowQuad] as the 0xRRGGBB tint of every quad of that room. Most windows get a
 * warm lamp colour; now and then one gets a cold one (a screen or a fluorescent tube), so a lit
 * facade is not one flat shade.
 */
object FrameCounter {
    internal val WARM = intArrayOf(0xffe9a8, 0xffdf8a, 0xffd27a, 0xfff0c0, 0xffc866, 0xffe4b0)
    internal val COLD = intArrayOf(0xd8ecff, 0xc8e0ff, 0xe8f4ff)

    /** Share of the frames that get a cold colour. */
    private const val COLD_SHARE = 0.12f

    /** The colour of the next frame. */
    @JvmStatic
    fun next(): Int {
        val palette = if (Random.nextFloat() < COLD_SHARE) COLD else WARM
        return palette[Random.nextInt(palette.size)]
    }

    /** Same as [next]: the value both identifies the room's quads and tints them. */
    @JvmStatic
    fun nextId(): Int = next()

    @JvmStatic
    fun randomColor(): Int = next()
}

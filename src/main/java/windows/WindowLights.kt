package windows

import app.windows.FrameCounter
import kotlin.random.Random

/*
 * Light colours (0xRRGGBB) of lit building windows, drawn once per room as a scene adds the room's
 * quads to a window sheet.
 */

private val PRIMARY = intArrayOf(0xffe9a8, 0xffdf8a, 0xffd27a, 0xfff0c0, 0xffc866)
private val SECONDARY = intArrayOf(0xd8ecff, 0xc8e0ff, 0xe8f4ff, 0xf4f8ff)

/** A window's light: mostly a warm lamp, now and then a cold one. */
fun randomLight(): Int = FrameCounter.next()

/** A warm lamp light, for the rooms of a facade's main wing. */
fun randomPrimaryLight(): Int = PRIMARY[Random.nextInt(PRIMARY.size)]

/** A cold light (a screen or a fluorescent tube), for the rooms of a facade's second wing. */
fun randomSecondaryLight(): Int = SECONDARY[Random.nextInt(SECONDARY.size)]

package windows

import app.windows.FrameCounter
import kotlin.random.Random

/*
 * Light colours (0xRRGGBB) of lit building windows (FrameCounter's palettes), drawn once per room as a scene adds the room's
 * quads to a window sheet.
 */

/** A window's light: mostly a warm lamp, now and then a cold one. */
fun randomLight(): Int = FrameCounter.next()

/** A warm lamp light, for the rooms of a facade's main wing. */
fun randomPrimaryLight(): Int = FrameCounter.WARM[Random.nextInt(FrameCounter.WARM.size)]

/** A cold light (a screen or a fluorescent tube), for the rooms of a facade's second wing. */
fun randomSecondaryLight(): Int = FrameCounter.COLD[Random.nextInt(FrameCounter.COLD.size)]

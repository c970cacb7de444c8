package rs.lib.mp.pixi

import rs.lib.mp.event.Event

/**
 * Key event; action is supplied by the platform subclass.
 */
abstract class PixiKeyEvent(
    val keyCode: Int,
    val metaState: Int,
    private val timestamp: Long,
) : Event("RsKeyEvent") {

    abstract val action: Int

    /** How many times the key has repeated while held; 0 for the first press. */
    open val repeatCount: Int get() = 0

    companion object
}

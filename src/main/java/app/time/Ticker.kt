package app.time

import rs.lib.mp.event.EventDispatcher

/**
 * The frame clock of a renderer: holds the frame time in ms and, on each tick, the ms since the
 * previous frame, and tells its listeners with that delta.
 */
class Ticker {
    /** Time of the current frame in ms. */
    var time: Long = 0L

    /** Ms since the previous frame. */
    var deltaMs: Long = 0L
        private set

    val onTick = EventDispatcher()

    val event: EventDispatcher
        get() = onTick

    val dispatcher: EventDispatcher
        get() = onTick

    val tickEvent: EventDispatcher
        get() = onTick

    val elapsed: Long
        get() = deltaMs

    val delta: Long
        get() = deltaMs

    /** True once [start] has run; a landscape context starts its renderer's ticker. */
    var isStarted = false
        private set

    /** Set by the landscape context with its play state (LandscapeContext.setParticlesVisible); frames tell their listeners either way. */
    var isBusy = false
        private set

    fun start() {
        isStarted = true
        deltaMs = 0L
    }

    fun setBusy(value: Boolean) {
        isBusy = value
    }

    fun tick(dt: Long) {
        time += dt
        deltaMs = dt
        onTick.dispatch(dt)
    }

    fun dispose() {
        onTick.clear()
    }
}

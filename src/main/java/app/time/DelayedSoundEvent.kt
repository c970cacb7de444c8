package app.time

/**
 * A sound that a [SoundEventQueue] plays [delay] ms after it is added. The queue sets [ms], the
 * due time on its own clock, and calls [run] once: with false when the event comes due, with true
 * when it is removed or the queue is cancelled first.
 */
abstract class DelayedSoundEvent(@JvmField val delay: Long) {
    /** Due time, ms on the queue's clock; set by the queue when the event is added. */
    @JvmField
    var ms: Long = 0L

    abstract fun run(cancelled: Boolean)
}

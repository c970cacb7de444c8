package display

/**
 * One frame of a timeline: it starts at [position] and lasts [duration], both in milliseconds,
 * and may name an action and an event to fire when it is reached.
 */
open class Frame {
    var duration = 0
    var position = 0
    var action: String? = null
    var event: String? = null
}

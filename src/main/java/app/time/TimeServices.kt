package app.time

import app.state.TimeTicker

/**
 * The time services the widgets read: the time format the user sees, and a minute ticker that
 * runs its actions on the main thread once a minute, just after the minute turns, while any
 * action is added.
 */
object TimeServices {
    private val minuteTicker = MinuteTicker()

    @JvmStatic
    fun formatter(): TimeFormat = TimeFormatHolder.format

    @JvmStatic
    fun ticker(): MinuteTicker = minuteTicker

    class MinuteTicker {
        private val actions = ArrayList<() -> Unit>()
        private val timeTicker = TimeTicker()

        init {
            // A copy, so an action that removes itself does not disturb the loop.
            timeTicker.tickSignal.listen { ArrayList(actions).forEach { it() } }
        }

        /**
         * Actions are told apart by identity; adding the same one twice runs it once.
         */
        fun add(action: () -> Unit) {
            if (actions.any { it === action }) return
            actions.add(action)
            if (!timeTicker.isRunning) timeTicker.start()
        }

        fun remove(action: () -> Unit) {
            actions.removeAll { it === action }
            if (actions.isEmpty() && timeTicker.isRunning) timeTicker.stop()
        }
    }
}

package di

/**
 * What the radar overlay is doing: ready to show, loading its capabilities, or failed.
 */
data class RadarStatus(val state: State) {
    enum class State { READY, LOADING, ERROR }

    val isReady: Boolean
        get() = state == State.READY

    val isLoading: Boolean
        get() = state == State.LOADING

    val isError: Boolean
        get() = state == State.ERROR

    companion object {
        @JvmStatic
        fun ready() = RadarStatus(State.READY)

        @JvmStatic
        fun loading() = RadarStatus(State.LOADING)

        @JvmStatic
        fun error() = RadarStatus(State.ERROR)
    }
}

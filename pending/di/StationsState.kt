package di

/**
 * The state of a list that loads in the background: not started, loading, loaded with its [data],
 * or failed with an [errorMessage] to show (null: the caller shows a generic error).
 */
class StationsState private constructor(
    val status: Status,
    val data: Any? = null,
    val errorMessage: String? = null,
) {
    enum class Status { IDLE, LOADING, SUCCESS, ERROR }

    val isIdle: Boolean get() = status == Status.IDLE
    val isLoading: Boolean get() = status == Status.LOADING
    val isSuccess: Boolean get() = status == Status.SUCCESS
    val isLoaded: Boolean get() = isSuccess
    val isError: Boolean get() = status == Status.ERROR
    val isFailed: Boolean get() = isError

    /** The loaded data when it is a list, else null. */
    val items: List<*>? get() = data as? List<*>

    override fun toString(): String = "StationsState(status=$status, error=$errorMessage)"

    companion object {
        @JvmStatic
        fun idle(): StationsState = StationsState(Status.IDLE)

        /** The state before the first load: the same as idle. */
        @JvmStatic
        fun initial(): StationsState = idle()

        @JvmStatic
        fun loading(): StationsState = StationsState(Status.LOADING)

        @JvmStatic
        fun success(data: Any?): StationsState = StationsState(Status.SUCCESS, data)

        @JvmStatic
        fun error(message: String?): StationsState = StationsState(Status.ERROR, errorMessage = message)
    }
}

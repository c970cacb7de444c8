package di

/**
 * The state of a load that a screen observes: idle, loading, loaded with its data, or failed
 * with an optional message.
 */
class StationsState private constructor(
    /** One of [IDLE], [SUCCESS], [LOADING], [ERROR]. */
    @JvmField val code: Int,
    @JvmField val data: Any?,
    @JvmField val errorMessage: String?,
) {
    val isLoading: Boolean
        get() = code == LOADING

    val loading: Boolean
        get() = isLoading

    val isError: Boolean
        get() = code == ERROR

    val isSuccess: Boolean
        get() = code == SUCCESS

    val isLoaded: Boolean
        get() = isSuccess

    fun data(): Any? = data

    override fun toString(): String = "StationsState(code=$code, error=$errorMessage, data=$data)"

    companion object {
        const val IDLE = 0
        const val SUCCESS = 1
        const val LOADING = 2
        const val ERROR = 3

        @JvmStatic
        fun idle(): StationsState = StationsState(IDLE, null, null)

        @JvmStatic
        fun initial(): StationsState = idle()

        @JvmStatic
        fun loading(): StationsState = StationsState(LOADING, null, null)

        @JvmStatic
        fun success(data: Any?): StationsState = StationsState(SUCCESS, data, null)

        @JvmStatic
        fun error(message: String?): StationsState = StationsState(ERROR, null, message)
    }
}

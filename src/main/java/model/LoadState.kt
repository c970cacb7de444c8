package model

/**
 * State of a list load: whether it is still loading and whether it failed.
 */
class LoadState(val isLoading: Boolean, val isError: Boolean) {
    companion object {
        @JvmStatic
        fun loading(): LoadState = LoadState(isLoading = true, isError = false)

        @JvmStatic
        fun success(): LoadState = LoadState(isLoading = false, isError = false)

        @JvmStatic
        fun error(): LoadState = LoadState(isLoading = false, isError = true)
    }
}

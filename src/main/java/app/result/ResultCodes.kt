package app.result

/** Maps Activity result codes to the app's codes: RESULT_OK (-1) is 10, RESULT_CANCELED (0) is 11; others pass unchanged. */
object ResultCodes {
    const val OK = 10
    const val CANCELED = 11

    @JvmStatic
    fun map(resultCode: Int): Int = when (resultCode) {
        -1 -> OK
        0 -> CANCELED
        else -> resultCode
    }

    @JvmStatic
    fun fromCode(resultCode: Int): Int = map(resultCode)
}

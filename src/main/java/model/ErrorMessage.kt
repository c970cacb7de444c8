package model

/**
 * A message shown to the user as a toast; isLong picks the long toast duration.
 */
class ErrorMessage(@JvmField val text: String, @JvmField val isLong: Boolean) {
    @JvmField
    val longDuration = isLong

    @JvmField
    val duration = isLong
}

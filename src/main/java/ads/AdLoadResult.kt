package ads

/**
 * How a native ad load ended, as the owner's onLoadFinish listeners get it: [errorCode] is the
 * network's error code, or -1 when an ad was loaded.
 */
class AdLoadResult {
    var errorCode: Int = -1

    val isSuccess: Boolean
        get() = errorCode == -1
}

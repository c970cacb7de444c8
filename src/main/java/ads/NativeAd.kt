package ads

/**
 * A loaded native ad. An ad that nobody will show is released, to free what the network holds for
 * it.
 */
interface NativeAd {
    fun release()
}

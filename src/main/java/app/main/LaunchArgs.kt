package app.main

/**
 * What the window was launched with: a local day and a local time to show instead of live time.
 * 0 means unset, and the window then goes live as usual.
 */
class LaunchArgs(
    @JvmField var localDay: Long = 0L,
    @JvmField var localTime: Long = 0L,
)

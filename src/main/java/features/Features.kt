package features

import app.core.DebugFlags

/**
 * Features that are switched on only in some builds.
 */
object Features {
    /**
     * The welcome flow after a purchase in the landscape organizer; it is still being tried out,
     * so only development builds show it.
     */
    @JvmStatic
    fun isWelcomeEnabled(): Boolean = DebugFlags.isDevBuild
}

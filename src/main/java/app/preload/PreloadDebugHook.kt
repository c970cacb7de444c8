package app.preload

import app.core.DebugFlags
import app.core.Log2
import landscape.LandscapeContext

/**
 * Marks the landscape context that a preload builds, in debug runs, so that the logs tell it
 * apart from the window's own context.
 */
object PreloadDebugHook {
    @JvmStatic
    fun attach(context: LandscapeContext) {
        if (!DebugFlags.enabled) return
        context.name = "preload"
        Log2.debug("PreloadDebugHook", "preload landscape context attached, mode=${context.mode}")
    }
}

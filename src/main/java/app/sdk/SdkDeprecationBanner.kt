package app.sdk

import app.storage.LandscapeStorage2
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

/**
 * The banner telling the user that direct file storage is no longer open to the app on this
 * Android version: it stands while storage goes through the system folder picker (SAF) and no
 * landscape folder has been picked yet, so the user's landscapes wait to be restored.
 */
object SdkDeprecationBanner {
    @JvmStatic
    fun isActive(): Boolean {
        return LandscapeStorage2.isSafAvailable() && !YoStorage.landscapeStorage.isInitialized()
    }
}

package platform

import android.content.res.Configuration
import app.core.ActivityProvider
import app.storage.LandscapeStorage2
import app.storage.PermissionPolicy
import yo.lib.mp.model.storage.LandscapeStorageAccess

/**
 * The platform's services as the landscape organizer reaches them: the display's orientation,
 * the storage permission policy, and the storage folder that user landscapes are kept in.
 */
object PlatformServices {
    val displayInfo: DisplayInfo
        get() = DisplayInfo

    val permissions: PermissionPolicy
        get() = LandscapeStorage2.policy

    fun storageAccess(): LandscapeStorageAccess = LandscapeStorage2.storageAccess

    /** Whether storage folders are picked through the Storage Access Framework. */
    fun isStorageAccessFrameworkAvailable(): Boolean = LandscapeStorage2.isSafAvailable()

    object DisplayInfo {
        /** The app's current configuration is portrait. */
        fun isPortrait(): Boolean {
            val orientation = ActivityProvider.application.resources.configuration.orientation
            return orientation == Configuration.ORIENTATION_PORTRAIT
        }
    }
}

/*
 * Holds the app-wide landscape storage access object, which must be assigned before it is first
 * read, and reports whether the storage access framework is usable.
 */
package yo.lib.mp.model.storage

import android.os.Build
import app.flags.AppBuildInfo

object YoStorage {
	@JvmStatic
	lateinit var landscapeStorageAccess: LandscapeStorageAccess

	/**
	 * Is storage access framework available?
	 */
	@JvmStatic
	val isSafAvailable: Boolean
		get() {
			return AppBuildInfo.osName == "Android" && AppBuildInfo.sdkVersion >= Build.VERSION_CODES.Q
		}

}

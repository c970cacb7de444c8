/*
 * Global storage settings: assign storageAccess before any read; strategy and policy can be
 * replaced, and the policy defaults to granting everything.
 */
package app.storage

import yo.lib.mp.model.storage.LandscapeStorageAccess
import yo.lib.mp.model.storage.YoStorage

object LandscapeStorage2 {
    lateinit var storageAccess: LandscapeStorageAccess
    @JvmField
    var strategy: StorageStrategy = DefaultStorageStrategy()
    @JvmField
    var policy: PermissionPolicy = AllowAllStoragePolicy()
    @JvmStatic
    fun isSafAvailable(): Boolean {
        return YoStorage.isSafAvailable
    }
}

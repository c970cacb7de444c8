package yo.lib.mp.model.storage

/**
 * Access to the folder where the user's landscapes are kept, chosen through the storage access
 * framework; YoStorage holds the one the app uses.
 */
abstract class LandscapeStorageAccess {
    /** The uri of the chosen storage folder, or null while none is chosen. */
    abstract fun getStorageUri(): String?

    /** Takes the folder at [uri] as the landscape storage. */
    abstract fun initializeWithUri(uri: String)

    /** Drops the chosen folder, so the storage is no longer initialized. */
    abstract fun forgetCurrentStorageFolder()

    /** True once a storage folder is chosen and usable. */
    abstract fun isInitialized(): Boolean

    /** True when the landscape directory can be found or made in the chosen folder. */
    abstract fun isStorageDirAvailable(): Boolean

    /** True when the chosen folder is the root of the primary storage volume. */
    abstract fun isUsingPrimaryStorageRoot(): Boolean
}

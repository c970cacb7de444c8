package yo.lib.mp.model

import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage

/**
 * The app's landscape storage as the SAF-backed [LandscapeStorage] that the host installs in
 * [YoStorage.landscapeStorageAccess] at start.
 */
val YoStorage.landscapeStorage: LandscapeStorage
    get() = landscapeStorageAccess as LandscapeStorage

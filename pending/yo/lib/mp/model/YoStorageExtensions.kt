package yo.lib.mp.model

import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage

/**
 * The landscape storage set at start-up, as the document-tree storage its readers work with.
 */
val YoStorage.landscapeStorage: LandscapeStorage
    get() = landscapeStorageAccess as LandscapeStorage

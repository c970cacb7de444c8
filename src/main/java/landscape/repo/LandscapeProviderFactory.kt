package landscape.repo

import app.core.DebugFlags
import app.storage.LandscapeStorage2
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

/**
 * Factory object: returns the appropriate [LandscapeProvider] for the [categoryId].
 *
 * Decision logic:
 *   1. If SAF mode is active AND landscape storage has been initialized →
 *      [DocumentsLandscapeRepository]
 *   2. Otherwise →
 *      [FileLandscapeRepository]
 */
object LandscapeProviderFactory {

    fun create(categoryId: String): LandscapeRepository {
        // Both branches configure the repository identically: forced reload, and sky mask allowed
        // only when DebugFlags.testAdsEnabled is set. The documents repository needs SAF to be
        // available and landscape storage to be initialized.
        val provider: LandscapeRepository = if (
            LandscapeStorage2.isSafAvailable() &&
            YoStorage.landscapeStorage.isInitialized()
        ) {
            DocumentsLandscapeRepository(categoryId).also { repo ->
                repo.setForceReload(true)
                repo.setSkyMaskAllowed(DebugFlags.testAdsEnabled)
            }
        } else {
            FileLandscapeRepository(categoryId).also { repo ->
                repo.setForceReload(true)
                repo.setSkyMaskAllowed(DebugFlags.testAdsEnabled)
            }
        }
        return provider
    }
}

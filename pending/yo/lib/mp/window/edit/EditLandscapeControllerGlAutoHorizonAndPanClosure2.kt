package yo.lib.mp.window.edit

import java.util.concurrent.atomic.AtomicReference
import app.core.Log2
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeViewManifest

/**
 * Applies detected horizon and orientation changes, then pushes one manifest update.
 */
internal class EditLandscapeControllerGlAutoHorizonAndPanClosure2(
    private val autoHorizonLevel: AtomicReference<Int?>,
    private val viewManifest: LandscapeViewManifest,
    private val newOrientationInfo: AtomicReference<LandscapeManifest.OrientationInfo?>,
    private val landscapeManifest: LandscapeManifest,
    private val landscapeInfo: LandscapeInfo,
    private val orientation: Int,
) : () -> Unit {
    override fun invoke() {
        var wasModified = false
        // -1 means no horizon level was detected
        if (autoHorizonLevel.get() != -1) {
            // Edits go through modifySealed because the manifest is sealed against direct changes.
            viewManifest.modifySealed {
                viewManifest.setHorizonLevel(autoHorizonLevel.get()!!)
                Log2.info("horizonLevel modified, new value=${viewManifest.getHorizonLevel()}")
            }
            wasModified = true
        }
        if (newOrientationInfo.get() != null) {
            landscapeManifest.modifySealed {
                landscapeManifest.setOrientationInfo(orientation, newOrientationInfo.get()!!)
            }
            wasModified = true
        }
        Log2.info("wasModified=$wasModified")
        // The manifest delta is requested and applied only when at least one edit happened, so
        // unchanged landscapes are not reloaded.
        if (wasModified) {
            Log2.info("updating horizon")
            val mainInfo: LandscapeInfo = landscapeInfo.mainInfo
            mainInfo.requestDelta().setManifest(true)
            mainInfo.apply()
        }
    }
}

/*
 * Opens a landscape named by a URI string and fills a PickResult describing whether it can be
 * used. doInit reuses or registers the LandscapeInfo in the shared LandscapeInfoCollection. If the
 * info already has a manifest, it fills the state at once. Otherwise it adds a child disk-load
 * task, and the state is filled only when that task finishes, so getState is complete only after
 * that.
 */
package app.bitmap.backup

import android.net.Uri
import app.log2.AppLogger
import pick.PickResult
import rs.lib.mp.task.CompositeTask
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestDiskLoadTask

class LandscapeOpenTask(private val uri: Uri) : CompositeTask() {
    private val state = PickResult()
    private var landscapeInfo: LandscapeInfo? = null

    override fun doInit() {
        AppLogger.logDebug("OpenLandscapeTask", "opening $uri ...")
        val landscapeId = uri.toString()
        // The URI string is the landscape id, and an already registered info is reused so that any
        // manifest it holds is kept.
        val info = LandscapeInfoCollection.getOrNull(landscapeId) ?: LandscapeInfo(landscapeId)
        landscapeInfo = info
        if (LandscapeInfoCollection.getOrNull(landscapeId) == null) {
            LandscapeInfoCollection.put(info)
        }

        state.landscapeInfo = info
        if (!info.hasManifest) {
            val task = LandscapeManifestDiskLoadTask(landscapeId)
            task.onFinishSignal.addListener {
                val manifest = task.getResult()
                if (manifest != null) {
                    info.setManifest(manifest)
                }
                // The state is updated even when the load returns null; it then stays invalid
                // because the info still has no manifest.
                updateState()
            }
            add(task)
            return
        }
        updateState()
    }

    private fun updateState() {
        // Validity starts true and drops to false when no manifest exists; the remote and
        // content-URI fields are then left untouched.
        state.isValid = true
        val info = landscapeInfo
        if (info == null || !info.hasManifest) {
            state.isValid = false
            return
        }

        state.isRemote = false
        state.isContentUri = uri.scheme == "content"
    }

    fun getState(): PickResult = state
}

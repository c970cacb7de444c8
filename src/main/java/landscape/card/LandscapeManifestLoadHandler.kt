/*
 * Handles the end of a landscape manifest load. On success with a known landscape, it attaches the
 * info to the item, refreshes the view model's actions and republishes the item. Whatever the
 * outcome, it logs, reports success to onManifestLoaded and clears the view model's manifest task.
 */
package landscape.card

import app.core.Log2
import app.pritavan.LandscapeItem
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask

class LandscapeManifestLoadHandler(private val task: LandscapeManifestLoadTask, private val item: LandscapeItem, private val viewModel: LandscapeCardViewModel): (TaskEvent) -> Unit {
    override fun invoke(event: TaskEvent) {
        if (task.isSuccess()) {
            Log2.logToOutputs(TAG, "manifest loaded=" + task.isSuccess())
            val info = LandscapeInfoCollection.getOrNull(item.landscapeId)
            if (info != null) {
                // An info already set on the item is kept.
                if (item.landscapeInfo == null) {
                    item.landscapeInfo = info
                }
                LandscapeCardViewModel.updateActionsOf(viewModel)
                viewModel.landscapeItem.value = item
            }
        }
        Log2.logToOutputs(TAG, "onManifestLoaded: ok=" + task.isSuccess() + " for " + item.landscapeId)
        viewModel.onManifestLoaded?.invoke(task.isSuccess())
        LandscapeCardViewModel.setManifestTaskOf(viewModel, null)
    }

    companion object {
        private val TAG = "PritaVan::LandscapeCardViewModel"
    }
}

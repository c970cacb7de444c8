/*
 * Completes a server info download. A JSON object replaces the landscape's server info, carrying
 * over the previous isPremium flag, and the info is invalidated and applied. The info task is
 * always cleared and loaded is reported, even when no JSON arrived.
 */
package landscape.card

import di.LoadStatus
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.ServerLandscapeInfo

class ServerInfoLoadHandler(private val task: JsonDownloadTask, private val viewModel: ServerInfoViewModel): (TaskEvent) -> Unit {
    override fun invoke(event: TaskEvent) {
        val json = task.getJsonObject()
        if (json != null) {
            val info = ServerLandscapeInfo.fromServerJson(json)
            val landscapeInfo = checkNotNull(viewModel.landscapeItem.landscapeInfo)
            landscapeInfo.serverInfo?.let {
                info.isPremium = it.isPremium
            }
            landscapeInfo.serverInfo = info
            landscapeInfo.invalidateAll()
            landscapeInfo.apply()
        }
        ServerInfoViewModel.setInfoTask(viewModel, null)
        viewModel.infoStateCallback?.invoke(LoadStatus.states.loaded())
    }
}

/*
 * Completes a like or dislike upload. When the response is a JSON object, the local landscape info
 * records the vote and takes only the server's likes count, creating server info if absent; it is
 * then invalidated and applied. The like task is always cleared, so vote can run again, and loaded
 * is reported even for an unusable response.
 */
package landscape.card

import app.core.DebugFlags
import di.LoadStatus
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUploadTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.ServerLandscapeInfo

class LikeVoteHandler(private val task: JsonUploadTask, private val viewModel: ServerInfoViewModel, private val like: Boolean): (TaskEvent) -> Unit {
    override fun invoke(event: TaskEvent) {
        val json = task.result
        if (json != null && json is JsonObject) {
            val landscapeInfo = checkNotNull(viewModel.landscapeItem.landscapeInfo)
            val serverInfo = ServerLandscapeInfo.fromServerJson(json)
            if (like) {
                landscapeInfo.like()
            } else {
                landscapeInfo.disLike()
            }
            // Release builds throw here if no server info exists yet.
            if (DebugFlags.releaseBuild) {
                checkNotNull(landscapeInfo.serverInfo)
            }
            val landscapeInfoServerInfo = landscapeInfo.serverInfo ?: ServerLandscapeInfo()
            landscapeInfoServerInfo.likesCount = serverInfo.likesCount
            landscapeInfo.serverInfo = landscapeInfoServerInfo
            landscapeInfo.invalidateAll()
            landscapeInfo.apply()
        }
        ServerInfoViewModel.setLikeTask(viewModel, null)
        viewModel.voteStateCallback?.invoke(LoadStatus.states.loaded())
    }
}

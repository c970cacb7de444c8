/*
 * Holds the server-side state of one landscape card. applyArgs must run first: it sets
 * landscapeItem, ensures the collection has a LandscapeInfo for it and starts the info download.
 * Downloads and votes run as tasks whose finish handlers update the shared LandscapeInfo, clear
 * the task through the companion setters and report status through the callbacks. Only one vote
 * may be pending, and dispose drops the callbacks and cancels any pending task.
 */
package landscape.card

import app.core.Log2
import app.pritavan.LandscapeItem
import app.util2.ArgsBundle
import di.LoadStatus
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUploadTask
import rs.lib.mp.task.Task2
import rs.lib.mp.ui.ViewModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.ServerLandscapeInfo
import yo.lib.mp.model.server.YoServer

class ServerInfoViewModel: ViewModel() {
  var infoStateCallback: ((LoadStatus) -> Unit)? = null
  var voteStateCallback: ((LoadStatus) -> Unit)? = null
  lateinit var landscapeItem: LandscapeItem
    private set
  private var serverInfo: ServerLandscapeInfo? = null
  private var likeTask: Task2? = null
  private var infoTask: Task2? = null

  /**
   * A running download only re-reports loading instead of starting another request.
   */
  private fun loadServerInfo() {
    Log2.logToOutputs(TAG, "loadServerInfo: $landscapeItem")
    if (infoTask != null) {
      infoStateCallback?.invoke(LoadStatus.states.loading())
      return
    }
    val serverInfo = this.serverInfo
    if (serverInfo != null) {
      infoStateCallback?.invoke(LoadStatus.states.loaded())
      return
    }
    infoStateCallback?.invoke(LoadStatus.states.loading())
    val url = landscapeInfoUrl + "?lid=" + landscapeItem.shortId
    val task = JsonDownloadTask(url)
    task.onFinishSignal.add(ServerInfoLoadHandler(task, this))
    infoTask = task
    task.start()
  }

  /**
   * Native and author landscapes cannot be voted on.
   */
  fun isVotable(): Boolean {
    return "native" != landscapeItem.category && "author" != landscapeItem.category
  }

  fun dispose() {
    onDispose()
  }

  /**
   * Throws IllegalStateException while a vote is still pending. The request goes to like or
   * dislike with the client id and the landscape's short id as query parameters.
   */
  fun vote(like: Boolean) {
    check(likeTask == null)
    voteStateCallback?.invoke(LoadStatus.states.loading())
    val url = (if (like) likeUrl else dislikeUrl) + "?cid=" + YoServer.clientId + "&lid=" + landscapeItem.shortId
    val task = JsonUploadTask(url)
    task.onFinishSignal.add(LikeVoteHandler(task, this, like))
    likeTask = task
    task.start()
  }

  fun applyArgs(args: ArgsBundle) {
    // The "item" argument is required and holds the item as a JSON string.
    val id = requireNotNull(args.getString("item"))
    val landscapeItem = LandscapeItem.fromJsonString(id)
    var info = LandscapeInfoCollection.getOrNull(landscapeItem.landscapeId)
    if (info == null) {
      info = LandscapeInfo(landscapeItem.landscapeId)
      LandscapeInfoCollection.put(info)
    }
    landscapeItem.landscapeInfo = info
    this.landscapeItem = landscapeItem
    loadServerInfo()
  }


  /**
   * Listeners are removed before cancelling, so no handler runs against the disposed model.
   */
  override fun onDispose() {
    infoStateCallback = null
    voteStateCallback = null
    likeTask?.let {
      it.onFinishSignal.removeAll()
      it.cancel()
      likeTask = null
    }
    infoTask?.let {
      it.onFinishSignal.removeAll()
      it.cancel()
      infoTask = null
    }
  }

  companion object {
    private const val TAG = "PritaVan::ServerInfoViewModel"
    private val apiUrl = LandscapeServer.URL + "/api/"
    private val landscapeInfoUrl = apiUrl + "landscape_info"
    private val likeUrl = apiUrl + "like"
    private val dislikeUrl = apiUrl + "dislike"

    fun setLikeTask(viewModel: ServerInfoViewModel, task: Task2?) {
      viewModel.likeTask = task
    }

    fun setInfoTask(viewModel: ServerInfoViewModel, task: Task2?) {
      viewModel.infoTask = task
    }
  }
}

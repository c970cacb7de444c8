/*
 * Opens a landscape card from a landscape link or id, with an optional comment id.
 * openLandscapeFromUrl splits the link and calls openLandscapeCard. That method stores both ids,
 * and showCard reads them. showCard builds a list item for the landscape and passes it, with
 * scroll and reply parameters, to the main window's openPritaVan. Each opening is logged as an
 * analytics event.
 */
package app.debug

import android.net.Uri
import app.landscape.author.NativeLandscapeRepository
import app.pritavan.LandscapeItem
import app.telemetry.Analytics
import params.ReplyToCommentParams
import v4.Logger
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer

class LandscapeCardController(pritaVanController: PritaVanController) {

  var organizerController: PritaVanController = pritaVanController
  private var landscapeUrl: String = "http://landscape." + YoModel.rootDomain + "/l/634"
  private var parentId: String? = "parent 1"

  private fun createLandscapeItem(url: String): LandscapeItem {
    val item = LandscapeItem("some other category", url)
    item.available = true
    // Name is the URL's last path segment; for example, .../l/634 gives 634. The whole URL is used
    // when the URL has no path segment.
    item.name = Uri.parse(url).lastPathSegment ?: url
    // The thumbnail depends on the kind of URL: remote landscapes resolve it by name, native ones
    // by URL, and any other URL has none.
    item.thumbnailUrl = when {
      LandscapeInfo.isRemote(url) -> LandscapeServer.resolvePhotoThumbnailUrl(checkNotNull(item.name))
      LandscapeInfo.isNative(url) -> NativeLandscapeRepository.getThumbnailPath(url)
      else -> null
    }
    return item
  }

  fun openLandscapeFromUrl(url: String) {
    val parts = LandscapeUrlParser.parseLandscapeLink(url)
    openLandscapeCard(parts.landscapeId, parts.commentId)
  }

  fun openLandscapeCard(landscapeId: String, commentId: String? = null) {
    Logger.debug("LandscapeCardController", "openLandscapeCard: $landscapeId, comment=$commentId")
    // showCard reads these fields, so they must be set before it runs.
    landscapeUrl = landscapeId
    parentId = commentId
    showCard()
  }

  private fun showCard() {
    val item = createLandscapeItem(landscapeUrl)
    val params = HashMap<String, Any>()
    val commentParams = ReplyToCommentParams(item, parentId)
    params["extra_scroll_to_landscape"] = landscapeUrl
    params["extra_scroll_to_middle"] = true
    params["reply_to_comment_params"] = commentParams.toParams()
    val eventParams = HashMap<String, Any>()
    eventParams["name"] = "view_landscape_card_open_landscape"
    Analytics.instance.logEvent("action", eventParams)
    organizerController.hostFragment.getMainWindow().openPritaVan(landscapeUrl, params)
  }
}

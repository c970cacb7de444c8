/*
 * Splits a landscape link of the form /l/landscape_id#commento-comment_id into a landscape id and
 * a comment id.
 */
package app.debug

import android.net.Uri

object LandscapeUrlParser {

  fun parseLandscapeLink(url: String): ParsedLandscapeLink = parseLinkParts(url)

  /**
   * Parse link to /l/landscape_id#commento-comment_id
   */
  private fun parseLinkParts(url: String): ParsedLandscapeLink {
    val uri = Uri.parse(url)
    val result = ParsedLandscapeLink()

    // A link without a fragment throws. For example, #commento-12 gives the comment id 12.
    result.commentId =
      uri.fragment
        ?.let { it.replace("commento-", "", false) }
        ?: throw IllegalStateException("Required value was null.")


    // The URI is rebuilt from scheme, authority and path only, so the query and fragment are
    // dropped.
    val landscapeUri = Uri.Builder()
      .scheme(uri.scheme)
      .authority(uri.authority)
      .path(uri.path)
      .build()

    result.landscapeId = landscapeUri.toString()

    // A numeric last segment keeps the rebuilt URL as the id. A non-numeric one becomes a native
    // id; for example, .../l/sky gives com.yowindow.sky. A URL with no last segment throws.
    landscapeUri.lastPathSegment?.let { lastPathSegment ->
      try {
        //check if numeric id, if no, assume that it is a native landscape id
        Integer.parseInt(lastPathSegment)
      } catch (ex: NumberFormatException) {
        result.landscapeId = "com.yowindow." + lastPathSegment
      }
    } ?: throw IllegalStateException("Required value was null.")
    return result
  }


}

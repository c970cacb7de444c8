/*
 * Turns a launch intent into the inherited fields locationId, date, time, live and isDefault. The
 * id comes from the locationId extra first, then from JSON data with geoname_id, then from an http
 * weather link. Data that is not JSON, web or image is passed to handleUri when its scheme is file
 * or content. Notification launches may map the id to "#home", and isDefault is computed last from
 * all of these.
 */
package app.debug

import android.content.Intent
import android.net.Uri
import app.documents.ThumbnailCache
import rs.lib.mp.json.JsonUtils
import app.main.BaseInputParser
import app.telemetry.Analytics
import app.time.TimeUtils
import org.json.JSONException
import org.json.JSONObject
import rs.lib.mp.file.FileUtils
import v4.Logger
import yo.activity.YoActivityInputException
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId
import java.util.regex.Pattern

class ActivityInputParser : BaseInputParser() {

  /**
   * Reads the location, date, time and launch flags from the intent.
   */
  @Throws(YoActivityInputException::class)
  fun parseIntent(intent: Intent) {
    val action = intent.action
    var url: String? = intent.dataString
    locationId = intent.getStringExtra("locationId")
    // An extra id must be a "#" alias or start with "gn:"; anything else makes error() throw
    // IllegalStateException.
    if (locationId != null && !locationId!!.startsWith("#") && !locationId!!.startsWith("gn:")) {
      error("gn missing, id=$locationId")
    }

    if (action == Intent.ACTION_VIEW && url != null && url != "error") {
      var json: JSONObject? = null
      if (locationId == null) {
        try {
          // Non-JSON data such as a URL throws JSONException, and the catch leaves json null so
          // the file and content handling below still runs.
          json = JSONObject(url)
          locationId = json.optString("geoname_id", null)
          if (locationId != null && !locationId!!.startsWith("gn:")) {
            locationId = LocationId.normalizeIdOrNull(locationId!!)
          }
        } catch (e: JSONException) {
          json = null
        }
        if (locationId == null && url.indexOf("http://") != -1) {
          val uri = Uri.parse(url)
          if (weatherUrlPattern.matcher(url).matches()) {
            locationId = uri.getQueryParameter("location_id")
            if (locationId != null && !locationId!!.startsWith("gn:")) {
              error("gn missing, id=$locationId")
            }
          }
        }
      }
      // json also stays null when the id came from the extra, so that data is still handled.
      if (json == null) {
        if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0 || FileUtils.isImageUrl(url)) {
          url = null
        }
        if (url != null) {
          Logger.logFormatted("YoActivityInput", "parse: view %s", url)
          val uri = intent.data
          if (uri == null) error("Required value was null.")
          val scheme = uri.scheme
          if (scheme != null && scheme.startsWith("file")) {
            handleUri(uri.toString())
          }
          if (scheme != null && scheme.startsWith("content")) {
            val contentUrl = uri.toString()
            val fileInfo = ThumbnailCache.getInfoSafe(contentUrl)
            val lastPathSegment = uri.lastPathSegment
            // A .yla name opens without checking fileInfo; a URI with no cache info goes to
            // handleUri as null and is rejected, and one that is neither image nor yla is ignored.
            if (lastPathSegment != null && lastPathSegment.endsWith(".yla")) {
              handleUri(uri.toString())
            } else if (fileInfo == null) {
              handleUri(null)
              throw YoActivityInputException("Can not open uri")
            } else if (fileInfo.isImage || fileInfo.isYla) {
              handleUri(uri.toString())
            }
          }
        }
      }
    }

    if (intent.hasCategory("rain_notification") || intent.hasCategory("temperature_leap_notification")) {
      if (intent.hasCategory("rain_notification")) {
        Analytics.logEvent("morning_rain_notification_app_opened")
      }
      if (intent.hasCategory("temperature_leap_notification")) {
        Analytics.logEvent("temperature_leap_notification_app_opened")
      }
      val isHome = locationId != null && locationId == YoModel.locationManager.resolveHomeId()
      if (isHome) {
        locationId = "#home"
      }
    }
    date = TimeUtils.parseDate(intent.getStringExtra("date"))
    time = TimeUtils.parseTime(intent.getStringExtra("time"))
    live = intent.getBooleanExtra("live", false)

    // True only for an action-less or MAIN launch on home or no location, with valid date and
    // time, no pendingInput and no origin extra.
    isDefault = (action == null || Intent.ACTION_MAIN == action) && (locationId == null || "#home" == locationId) &&
            TimeUtils.isValid(time) &&
            TimeUtils.isValid(date) &&
            pendingInput == null &&
            intent.getStringExtra("origin") == null

  }

  companion object {
    private val weatherUrlPattern = Pattern.compile("http://([^/]+)/weather(.*)", Pattern.CASE_INSENSITIVE)
  }
}

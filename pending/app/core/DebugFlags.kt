package app.core

import app.telemetry.Analytics

object DebugFlags {
  @JvmField
  var lastWidth = -1
  @JvmField
  var lastHeight = -1
  @JvmField
  var lastOrientation = -1
  @JvmField
  var trackingEnabled = false

  var foreground = false

  var sessionStartTime: Long = 0
  @JvmField
  var analyticsCategory: String = "rs.ads"
  @JvmField
  var scale = 1f
  @JvmField
  var debugMode = false
  @JvmField
  var verboseLogging = false
  @JvmField
  var releaseBuild = false
  @JvmField
  var adsEnabled = false
  @JvmField
  var bannersEnabled = false
  @JvmField
  var interstitialsEnabled = false
  @JvmField
  var rewardsEnabled = false
  @JvmField
  var consentGiven = false
  @JvmField
  var testAdsEnabled = false

  @JvmStatic
  fun assertAction(action: String) {
    assertWithLabel(action, null)
  }
  @JvmStatic
  fun assertWithLabel(action: String, label: String?) {
    logSevere("analyticsAssert(), action=$action, label...\n" + label)
    val fields: MutableMap<String, String> = HashMap()
    fields["action"] = action
    fields["label"] = label ?: ""
    Analytics.instance.logEvent("mpassert", fields)
  }
}

/*
 * Process-wide switches, recorded sizes, scale factors and counters that other code reads and
 * writes directly; every boolean starts false. It also holds helpers that report a failed check.
 * Every reporting method, whatever its name, logs the action and label as one SEVERE entry and
 * sends an analytics event named "mpassert" that carries both. So warn, log and error here reach
 * analytics, not only the log.
 */
package app.core

import app.telemetry.Analytics

object DebugFlags {
  /**
   * The three last* fields start at -1 until a caller stores a value, so -1 means nothing has been
   * recorded yet.
   */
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

  // Switches that callers read; all off in a normal run.
  @JvmField
  var isDebug = false
  /** Checks that a normal run only reports fail at once. */
  @JvmField
  var isStrict = false
  /**
   * Flags with similar names are separate fields: setting debug leaves DEBUG, isDebug and
   * isDebugMode unchanged.
   */
  @JvmField
  var enabled = false
  @JvmField
  var debug = false
  @JvmField
  var DEBUG = false
  @JvmField
  var INFO = false
  @JvmField
  var VERBOSE = false
  @JvmField
  var isTest = false
  @JvmField
  var developerMode = false
  @JvmField
  var isTestMode = false
  @JvmField
  var verbose = false
  @JvmField
  var showDebugInfo = false
  @JvmField
  var isDebugMode = false
  @JvmField
  var betaMode = false
  @JvmField
  var isFrozen = false
  @JvmField
  var saveAuthoredLandscapeToFilesFirst = false
  @JvmField
  var strict = false
  @JvmField
  var isBeta = false
  @JvmField
  var isLogEnabled = false
  @JvmField
  var screenshotMode = false
  @JvmField
  var demoMode = false
  @JvmField
  var isDemoMode = false
  @JvmField
  var isPreviewMode = false
  @JvmField
  var isDevBuild = false
  @JvmField
  var trackClockChanges = false
  @JvmField
  var skipWeatherUpdates = false
  @JvmField
  var isEnabled = false
  @JvmField
  var debugColors = false
  @JvmField
  var debugTrains = false
  @JvmField
  var timeDebugEnabled = false
  @JvmField
  var isVerbose = false
  @JvmField
  var logEnabled = false
  @JvmField
  var failFast = false
  @JvmField
  var isUnitTest = false
  @JvmField
  var isUiTest = false
  @JvmField
  var skipLive = false
  @JvmField
  var assertsEnabled = false
  @JvmField
  var weatherUpdatesDisabled = false
  @JvmField
  var showLocationId = false
  @JvmField
  var tallHud = false
  @JvmField
  var hasTallHeader = false
  @JvmField
  var verboseMode = false
  @JvmField
  var VERBOSE_LOGGING = false
  @JvmField
  var isLogVerbose = false
  @JvmField
  var isTestBuild = false
  @JvmField
  var showSeasonOverride = false
  @JvmField
  var showAdvanced = false
  @JvmField
  var useDebugProviders = false
  @JvmField
  var show_extras = false
  @JvmField
  var bitmapDebug = false
  @JvmField
  var debugLogging = false
  @JvmField
  var manualCheckAllowed = false
  @JvmField
  var fastTimers = false
  @JvmField
  var hideFocusOverlay = false
  @JvmField
  var showHidden = false
  @JvmField
  var skipFocusSkin = false
  @JvmField
  var isRewardedVideoSkipped = false
  @JvmField
  var isReportingUnexpectedState = false
  @JvmField
  var WEBCAM_TEST = false
  @JvmField
  var checkTitles = false
  @JvmField
  var forceNoEgg = false
  @JvmField
  var forceNoTutorial = false
  @JvmField
  var shortLaunchTimeout = false
  @JvmField
  var skipStuckCheck = false
  @JvmField
  var strictChecks = false
  @JvmField
  var isPreloadEnabled = false
  @JvmField
  var BANNERS_ENABLED = false
  @JvmField
  var dcEnabled = false
  @JvmField
  var showTemperatureCheckToast = false
  @JvmField
  var showRainCheckToast = false
  @JvmField
  var isDevMode = false
  @JvmField
  var skipEditionCheck = false
  @JvmField
  var storeShots = false
  @JvmField
  var quickScaleEnabled = false
  @JvmField
  var isMobileTest = false
  @JvmField
  var checksEnabled = false
  @JvmField
  var isClockCheckDisabled = false
  @JvmField
  var useLinearBackoff = false
  @JvmField
  var shortVersionCheck = false
  @JvmField
  var logWidgetSizes = false
  @JvmField
  var isDeveloper = false
  @JvmField
  var showCellBackground = false
  @JvmField
  var checks = false
  @JvmField
  var development = false
  @JvmField
  var strictLoading = false
  @JvmField
  var tileChecks = false
  @JvmField
  var disposeCheck = false
  @JvmField
  var restartCheck = false
  @JvmField
  var spineLoadTiming = false

  // Divisors that slow down or speed up animation and time in debug runs; 1 leaves them unchanged.
  @JvmField
  var timeScale = 1f
  @JvmField
  var speed = 1f
  @JvmField
  var frameScale = 1f
  @JvmField
  var sizeScale = 1f
  @JvmField
  var frameRate = 1f

  // Debug counters.
  @JvmField
  var taskCount = 0
  @JvmField
  var loadCount = 0

  @JvmField
  var CURRENT = 0
  /**
   * Holds the same literal tag that Log2 and logInfo use, but they do not read this field, so
   * changing it leaves their tag as it is.
   */
  @JvmField
  var logTag: String = "YoPrint"

  /**
   * Lets Java code reach the object as DebugFlags.instance, the same object as
   * DebugFlags.INSTANCE.
   */
  @JvmField
  val instance: DebugFlags = this

  /**
   * Reports the action with a null label, so the event's label is empty.
   */
  @JvmStatic
  fun assertAction(action: String) {
    assertWithLabel(action, null)
  }
  @JvmStatic
  fun assertWithLabel(action: String, label: String?) {
    // The label follows on its own line and prints as "null" when absent, though the event sends
    // it as an empty string.
    logSevere("analyticsAssert(), action=$action, label...\n" + label)
    val fields: MutableMap<String, String> = HashMap()
    fields["action"] = action
    fields["label"] = label ?: ""
    // Both keys are always present. reportAssert in Log2 differs: it leaves out a null label and
    // names its event "assert".
    Analytics.instance.logEvent("mpassert", fields)
  }

  /**
   * report, log, logError and error all forward to assertWithLabel unchanged, so each one sends an
   * analytics event.
   */
  @JvmStatic
  fun report(action: String, label: String?) {
    assertWithLabel(action, label)
  }
  @JvmStatic
  fun log(action: String, label: String?) {
    assertWithLabel(action, label)
  }
  @JvmStatic
  fun logError(action: String, label: String?) {
    assertWithLabel(action, label)
  }
  @JvmStatic
  fun error(action: String, label: String?) {
    assertWithLabel(action, label)
  }
  /**
   * Sends an analytics event as well, like assertAction.
   */
  @JvmStatic
  fun warn(action: String) {
    assertAction(action)
  }
}

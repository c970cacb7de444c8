/*
 * Keeps a single tree of persisted app options: tutorial flags, guide reminder counters,
 * timestamps, offer scheduling, seen features and seen landscapes. Most setters pass the old and
 * new value to invalidateOnChange before storing the new one. doReadJson restores every field from
 * a JsonObject and falls back to a default when a key is missing. doWriteJson writes the fields
 * back, and some of them only when they differ from their default. Nested nodes are attached in
 * init through addChild. Per-id offer data and feature ids are flattened into keys with a suffix
 * or prefix.
 */
package yo.lib.mp.model.options

import app.flags.AppBuildInfo
import app.gpu.GpuInfo
import app.time.TimeUtils
import json.JsonCasts
import app.core.Clock
import rs.lib.mp.json.JsonUtils
import kotlin.math.max
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import yo.lib.mp.model.YoModel

/**
 * A Kotlin object, so its property initializers and the trailing init block run once, in textual
 * order, on first access.
 */
object GeneralOptions : OptionsNode("general") {
  /**
   * Each guide is its own child node, named by the string passed in. The last one's node name,
   * "paymentIsBackSoonRu", differs from its property name.
   */
  val backgroundLocationDisabledGuide = ReminderGuide("backgroundLocationDisabledGuide")
  val alarmNotificationDisabledGuide = ReminderGuide("alarmNotificationDisabledGuide")
  val authoredLandscapesAndroidQMigrationGuide = ReminderGuide("authoredLandscapesAndroidQMigrationGuide")
  val paymentIsBackSoonRuGuide = ReminderGuide("paymentIsBackSoonRu")

  /**
   * Per-guide state: whether to show it, a countdown and a timestamp, each invalidating on change.
   */
  class ReminderGuide(name: String) : OptionsNode(name) {
    companion object {
      const val TO_SHOW = true

      const val COUNTDOWN = 0
    }

    var toShow = TO_SHOW
      set(value) = invalidateOnChange(field, value).let{ field = value }

    var countdown = COUNTDOWN
      set(value) = invalidateOnChange(field, value).let{ field = value }

    var timestamp = 0L
      set(value) = invalidateOnChange(field, value).let{ field = value }

    // Each field is assigned through its setter, so a read value that differs from the current one
    // goes through invalidateOnChange like any other change.
    override fun doReadJson(`object`: JsonObject?) {
      toShow = JsonUtils.getBoolean(`object`, "show", TO_SHOW)
      countdown = JsonUtils.getIntOrDefault(`object`, "countdown", COUNTDOWN)
      timestamp = TimeUtils.parseTimestamp(JsonUtils.getString(`object`, "timestamp"))
    }

    // show and countdown are omitted while they equal their defaults, but the timestamp is always
    // written as a formatted string.
    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
      JsonUtils.putBooleanIfChanged(parent, "show", toShow, TO_SHOW)
      JsonUtils.putIntIfChanged(parent, "countdown", countdown, COUNTDOWN)
      JsonUtils.putString(parent, "timestamp", TimeUtils.formatTimestamp(timestamp))
    }
  }

  /**
   * Has no invalidating setter, so assigning it alone does not call invalidate. Null means unset
   * and round-trips as null through getBooleanOrNull and putBoolean.
   */
  var toShowDeviceTimeZoneForHome: Boolean? = null
  var gmtCorrectionMinutes = 0
    set(value) = invalidateOnChange(field, value).let{ field = value }
  var rateClickedGmt: Long = 0
    set(value) = invalidateOnChange(field, value).let{ field = value }
  var installVersion: String? = null
    set(value) = invalidateOnChange(field, value).let{ field = value }
  var radarLastUseTimestamp: Long = 0
    set(value) = invalidateOnChange(field, value).let{ field = value }
  var screenSwipeLastUseTimestamp: Long = 0
    set(value) = invalidateOnChange(field, value).let{ field = value }
  var screenSwipeGuideRemindCounter: Int = 0
    set(value) = invalidateOnChange(field, value).let{ field = value }
  /**
   * This one and lastRainCheckGmt are persisted as plain longs, whereas the other GMT timestamps
   * go through TimeUtils.formatTimestamp strings.
   */
  var lastValreFenCheckGmt = 0L
    set(value) = invalidateOnChange(field, value).let{ field = value }
  var lastRainCheckGmt: Long = 0
    set(value) = invalidateOnChange(field, value).let{ field = value }

  var wasPhotoLandscapeMade = false
    set(value) = invalidateOnChange(field, value).let{ field = value }

  var isNotificationPermissionRequested = false
    set(value) = invalidateOnChange(field, value).let{ field = value }

  var isRuSubscriptionOffered = false
    set(value) = invalidateOnChange(field, value).let{ field = value }

  /**
   * Default used when "radarTrialDaysLeft" is absent on read.
   */
  const val RADAR_TRIAL_DAYS_LEFT = 5

  var radarTrialDaysLeft: Int = RADAR_TRIAL_DAYS_LEFT
    set(value) {
      invalidateOnChange(field, value)
      field = value
    }

  /**
   * Child node "fun" with one flag. It is written only when disabled, because true equals the
   * default.
   */
  object Fun : OptionsNode("fun") {
    const val IS_ENABLED = true

    var isEnabled = IS_ENABLED
      set(value) = invalidateOnChange(field, value).let { field = value }

    override fun doReadJson(o: JsonObject?) {
      isEnabled = JsonUtils.getBoolean(o, "enabled", IS_ENABLED)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
      JsonUtils.putBooleanIfChanged(parent, "enabled", isEnabled, IS_ENABLED)
    }
  }

  @JvmStatic
  var wasAnyLandscapeSelected = false
    set(value) = invalidateOnChange(field, value).let{ field = value }

  @JvmStatic
  var wasLandscapeButtonTapped = false
    set(value) = invalidateOnChange(field, value).let{ field = value }

  var landscapeButtonTapTimestamp = 0L
    set(value) = invalidateOnChange(field, value).let{ field = value }

  var landscapeDiscoveryGuideRemindCounter = 0
    set(value) = invalidateOnChange(field, value).let{ field = value }

  var reportWeatherGuideRemindCounter = 0
    set(value) = invalidateOnChange(field, value).let{ field = value }

  var radarButtonGuideRemindCounter = 0
    set(value) = invalidateOnChange(field, value).let{ field = value }

  var notificationPermissionGuideRemindCounter = 0
    set(value) = invalidateOnChange(field, value).let{ field = value }

  /**
   * Not stored in this node. It is read from YoModel.settings, and setImmersiveMode writes there.
   */
  val isImmersiveMode
    get() = YoModel.settings.getBoolean("immersiveMode", IS_IMMERSIVE_MODE)

  var toShowExternalStorageAlert: Boolean = TO_SHOW_EXTERNAL_STORAGE_ALERT
    set(value) = invalidateOnChange(field, value).let{ field = value }

  /**
   * Plain field: not persisted and not invalidating.
   */
  var isStatusBarVisible = true

  var toAnimatePhotoLandscapes: Boolean = TO_ANIMATE_PHOTO_LANDSCAPES
    set(value) = invalidateOnChange(field, value).let{ field = value }

  var toShowIceInPhotoLandscapes = toShowIceInPhotoLandscapesDefault
    set(value) = invalidateOnChange(field, value).let{ field = value }

  // value specified by end user
  private var userToShowWaterInPhotoLandscapes: Boolean? = null

  // value auto detected by application
  var toShowWaterInPhotoLandscapesAuto = true

  /**
   * The effective value is the user's choice when set, otherwise the auto-detected one. The setter
   * returns early when the effective value already matches. Example: with the user value null and
   * auto true, setting true stores nothing and the option keeps following auto. Setting false
   * stores false.
   */
  var toShowWaterInPhotoLandscapes: Boolean
    get() = if (userToShowWaterInPhotoLandscapes != null) userToShowWaterInPhotoLandscapes!! else toShowWaterInPhotoLandscapesAuto
    set(value) {
      if (toShowWaterInPhotoLandscapes == value) return
      userToShowWaterInPhotoLandscapes = value
      invalidate()
    }

  /**
   * Always true. It is kept as a getter so the default for keepTvScreenOn is named in one place.
   */
  @Suppress("SameReturnValue")
  private val keepTvScreenOnDefault: Boolean
    get() = true

  var keepTvScreenOn: Boolean = keepTvScreenOnDefault
    set(value) = invalidateOnChange(field, value).let { field = value }

  /**
   * Constant true, with no backing state.
   */
  val toShowUnlimitedVsFreeAlert: Boolean
    get() = true

  /**
   * Returns at once unless AppBuildInfo reports Android with water support. The capability check
   * runs on the calling thread, and its result is posted to Clock.main() inside the closure.
   */
  fun glAutoDetectShowWaterOnPhotoLandscapes() {
    val flags = AppBuildInfo
    if (!flags.isAndroid || !flags.isWaterSupported) {
      return
    }
    val on = glIsSupportingHighGraphics()
    Clock.main().post(GeneralOptionsGlAutoDetectShowWaterOnPhotoLandscapesClosure(on))
  }

  /**
   * Two checks can yield false. An Android SDK below 24 only clears on, so later checks still run.
   * When the longer screen side is at least 1400 and a current GPU is found with gpPerSec under
   * 3.0, it returns false at once. A null GPU passes. Example: 1440x2560 on SDK 28 with gpPerSec
   * 2.5 gives false, and 720x1280 on SDK 23 gives false.
   */
  private fun glIsSupportingHighGraphics() : Boolean {
    val flags = AppBuildInfo
    var on = true
    if (flags.platform == "Android" && flags.sdkVersion < 24) {
      on = false
    }
    if (max(flags.screenWidth, flags.screenHeight) >= 1400) {
      val gpu = GpuInfo.findCurrentGpu()
      if (gpu != null && gpu.gpPerSec < 3.0f) {
        return false
      }
    }
    return on
  }

  var isTutorialComplete: Boolean = false
    set(value) = invalidateOnChange(field, value).let{ field = value }

  var isTutorialInspectorComplete: Boolean = false
    set(value) = invalidateOnChange(field, value).let{ field = value }

  var isTutorialSwipeDownComplete: Boolean = false
    set(value) = invalidateOnChange(field, value).let{ field = value }

  var isTutorialSwipeDownCancelled: Boolean = false
    set(value) = invalidateOnChange(field, value).let{ field = value }

  var wasHudSwipedDown: Boolean = false
    set(value) = invalidateOnChange(field, value).let{ field = value }

  var wasHudSwipedUp: Boolean = false
    set(value) = invalidateOnChange(field, value).let{ field = value }

  /**
   * The swipe-down tutorial flags are not part of this check.
   */
  val areTutorialsComplete: Boolean
    get() = isTutorialComplete && isTutorialInspectorComplete && wasHudSwipedDown && wasHudSwipedUp

  /**
   * Returns -1 when no install version was stored. A non-numeric string makes toInt throw
   * NumberFormatException.
   */
  val installVersionCode: Int
    get() = if (installVersion == null) -1 else installVersion!!.toInt()

  /**
   * An unset click time returns false. Otherwise the result is true once more than one day,
   * 86,400,000 ms, has passed since the click.
   */
  fun isRateClickedExpired(): Boolean {
    val gmt = rateClickedGmt
    if (TimeUtils.isUnset(gmt)) return false
    val now = TimeUtils.now()
    return now - gmt > 24 * 60 * 60 * 1000
  }

  var rateSeenGmt = 0L
    set(value) = invalidateOnChange(field, value).let{ field = value }

  /**
   * Measures from rateSeenGmt, falling back to rateClickedGmt. If both are unset it returns true.
   * Otherwise it is true after more than 365 days. The Long factor comes last, so 31,536,000 (Int)
   * times 1000L gives 31,536,000,000 without Int overflow.
   */
  fun isRateRequired(): Boolean {
    var lastTime = rateSeenGmt
    if (TimeUtils.isUnset(lastTime)) {
      lastTime = rateClickedGmt
    }
    if (TimeUtils.isUnset(lastTime)) return true
    val now = TimeUtils.now()
    val lastDelay = now - lastTime
    return lastDelay > 60 * 60 * 24 * 365 * 1000.toLong()
  }

  @JvmStatic
  var seenLandscapeButtonMoved_2_35 = false
    set(value) = invalidateOnChange(field, value).let{ field = value }

  var wasOpenAnyLandscapeSeen: Boolean = false
    set(value) = invalidateOnChange(field, value).let{ field = value }

  /**
   * The timestamp is refreshed on every tap, while the flag is set only on the first one.
   */
  fun landscapeButtonTapped() {
    landscapeButtonTapTimestamp = TimeUtils.now()
    if (wasLandscapeButtonTapped) return
    wasLandscapeButtonTapped = true
  }

  /**
   * True when photo landscapes were upgraded for YoWindow 2.4
   */
  var werePhotoLandscapesUpgradedForYoWindow_2_4 = false
    set(value) = invalidateOnChange(field, value).let{ field = value }

  /**
   * True when regions were upgraded for YoWindow 2.7
   */
  var wereRegionsUpgradedForYoWindow_2_7 = false
    set(value) = invalidateOnChange(field, value).let{ field = value }

  /**
   * Read with a default, but written unconditionally, unlike the putBooleanIfChanged fields.
   */
  var toShowExitConfirmation: Boolean = TO_SHOW_EXIT_CONFIRMATION
    set(value) = invalidateOnChange(field, value).let{ field = value }

  var toSkipPostSplashInterstitial = false
    set(value) = invalidateOnChange(field, value).let{ field = value }

  var storageYoWindowFolder: String? = null
    set(value) = invalidateOnChange(field, value).let{ field = value }

  var lastSaleDate: Long = 0
    set(value) = invalidateOnChange(field, value).let{ field = value }

  var wasRandomLandscapeOfferSeen: Boolean = false
    set(value) = invalidateOnChange(field, value).let{ field = value }

  /**
   * Insertion-ordered set of ids. Each id is persisted as a "featureSeen_<id>" key set to true.
   */
  private val seenFeatureIds = LinkedHashSet<String>()

  /**
   * Repeating an id is a no-op, so invalidate runs only when the set grows.
   */
  @JvmStatic
  fun markFeatureSeen(featureId: String) {
    if (seenFeatureIds.contains(featureId)) return
    seenFeatureIds += featureId
    invalidate()
  }

  @JvmStatic
  fun wasFeatureSeen(featureId: String): Boolean {
    return seenFeatureIds.contains(featureId)
  }

  /**
   * Child node named "selectedLandscapes", holding landscape id to Boolean.
   */
  object SeenLandscapes : OptionsNode("selectedLandscapes") {
    val idToSelected = LinkedHashMap<String, Boolean>()

    /**
     * Entries are merged into the existing map, not replacing it. Each value must be a
     * JsonPrimitive, otherwise the cast throws ClassCastException.
     */
    override fun doReadJson(o: JsonObject?) {
      if (o == null) return
      for (entry in o.entries) {
        val key = entry.key
        val value = entry.value
        idToSelected[key] = JsonCasts.asBoolean(value as JsonPrimitive)
      }
    }

    /**
     * Writes the superclass entries first, then one boolean per landscape id.
     */
    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
      super.doWriteJson(parent)
      for (entry in idToSelected.entries) {
        JsonUtils.putBoolean(parent, entry.key, entry.value
        )
      }
    }

    /**
     * An id absent from the map counts as not seen.
     */
    fun wasNativeLandscapeSeen(id: String): Boolean {
      val b = idToSelected[id]
      return b ?: false
    }

    /**
     * Invalidates only the first time an id becomes true.
     */
    fun setNativeLandscapeSeen(id: String) {
      if (idToSelected[id] == true) return
      idToSelected[id] = true
      invalidate()
    }
  }

  /**
   * Per-offer schedule state. Both values start at 0 when created.
   */
  class OfferInfo {
    /**
     * Launch count at which the offer is shown next
     */
    var launchCount = 0L

    /**
     * Number of launches until the offer is shown again
     */
    var launchDelta = 0L
  }

  /**
   * Keyed by offer id and persisted as "<id>OfferLaunchCount" and "<id>OfferLaunchDelta".
   */
  private val offerMap = LinkedHashMap<String, OfferInfo>()

  /**
   * Get-or-create. Creating an entry does not invalidate by itself, so the setters that call this
   * do it.
   */
  private fun requestOfferInfo(id: String): OfferInfo {
    var info = offerMap[id]
    if (info == null) {
      info = OfferInfo()
      offerMap[id] = info
    }
    return info
  }

  /**
   * Used as the reset delta: 10 for photoLandscape and 2 for every other id.
   */
  private fun getDefaultOfferLaunchCount(id: String) = if (id == ID_PHOTO_LANDSCAPE) {
    10L
  } else {
    2L
  }

  /**
   * Launch count at which the offer is shown next.
   */
  @JvmStatic
  fun getNextOfferLaunchCount(id: String): Long {
    // An unknown id yields 0.
    val info = offerMap[id]
    if (info != null) return info.launchCount
    return 0
  }

  @JvmStatic
  fun getOfferLaunchDelta(id: String): Long {
    // An unknown id yields 2. An entry created only through setNextOfferLaunchCount has
    // launchDelta 0, so it yields 0 instead.
    val info = offerMap[id]
    if (info != null) return info.launchDelta
    return 2
  }

  @JvmStatic
  fun setNextOfferLaunchCount(id: String, count: Long) {
    // Creating the entry and storing the count are followed by one invalidate.
    requestOfferInfo(id).launchCount = count
    invalidate()
  }

  @JvmStatic
  fun setOfferLaunchDelta(id: String, count: Long) {
    requestOfferInfo(id).launchDelta = count
    invalidate()
  }

  @JvmStatic
  fun resetNextOfferLaunch(id: String) {
    // Sets the delta before the count, for example photoLandscape to delta 10 and count 0. Each
    // setter invalidates, so this triggers two calls.
    setOfferLaunchDelta(id, getDefaultOfferLaunchCount(id))
    setNextOfferLaunchCount(id, 0)
  }

  /**
   * The next launch uses the current delta, and the stored delta is multiplied for the time after.
   * Example: session 7, delta 2, scale 2 gives next at 9 and delta 4. Scheduling again at 9 gives
   * 13 and delta 8. A stored delta of 0 stays 0 and schedules the current session.
   */
  fun scheduleNextLaunchOffer(id: String, scale: Int = 2) {
    val launchCount = GeneralSettings.activitySessionCount
    val delta = getOfferLaunchDelta(id)
    setOfferLaunchDelta(id, delta * scale)
    setNextOfferLaunchCount(id, launchCount + delta)
  }

  /**
   * Child node "parallax". Like Fun, it writes "enabled" only when false.
   */
  object Parallax : OptionsNode("parallax") {
    const val IS_ENABLED = true

    var isEnabled = IS_ENABLED
      set(value) = invalidateOnChange(field, value).let { field = value }

    override fun doReadJson(o: JsonObject?) {
      isEnabled = JsonUtils.getBoolean(o, "enabled", IS_ENABLED)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
      JsonUtils.putBooleanIfChanged(parent, "enabled", isEnabled, IS_ENABLED)
    }
  }

  /**
   * Child node "appUpdate". Unlike the flags, lastOfferVersionCode is written even when 0.
   */
  object AppUpdate : OptionsNode("appUpdate") {
    var lastOfferVersionCode = 0L
      set(value) {
        invalidateOnChange(field, value)
        field = value
      }

    override fun doReadJson(o: JsonObject?) {
      lastOfferVersionCode = JsonUtils.getLongOrDefault(o, "lastOfferVersionCode", 0L)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
      JsonUtils.putLong(parent, "lastOfferVersionCode", lastOfferVersionCode)
    }
  }

  /**
   * Strips a suffix. Example: "saleOfferLaunchCount" with "OfferLaunchCount" gives "sale". A key
   * equal to the suffix gives an empty id, and null means no match.
   */
  private fun findIdForPostfix (key: String, postfix: String): String? {
    if (key.endsWith(postfix)) {
      return key.substring(0, key.length - postfix.length)
    } else {
      return null
    }
  }

  /**
   * Strips a prefix. Example: "featureSeen_radar" gives "radar". Null means the key lacks the
   * prefix.
   */
  private fun findIdForPrefix (key: String, prefix: String): String? {
    if (key.startsWith(prefix)) {
      return key.substring(prefix.length)
    } else {
      return null
    }
  }

  /**
   * Scalar fields are assigned through their setters, so values that differ from the current ones
   * go through invalidateOnChange. The offer map and feature set are merged into, never cleared.
   * With a null object the scalar reads still run with their defaults and the key loop is skipped.
   */
  override fun doReadJson(`object`: JsonObject?) {
    isTutorialComplete = JsonUtils.getBoolean(`object`, "tutorialComplete", false)
    isTutorialInspectorComplete = JsonUtils.getBoolean(`object`, "tutorialInspectorComplete", false)
    isTutorialSwipeDownComplete =
        JsonUtils.getBoolean(`object`, "tutorialSwipeDownComplete", false)
    isTutorialSwipeDownCancelled =
        JsonUtils.getBoolean(`object`, "tutorialSwipeDownCancelled", false)
    wasHudSwipedDown = JsonUtils.getBoolean(`object`, "wasHudSwipedDown", false)
    wasHudSwipedUp = JsonUtils.getBoolean(`object`, "wasHudSwipedUp", false)
    isNotificationPermissionRequested =
        JsonUtils.getBoolean(`object`, "isNotificationPermissionRequested", false)
    isRuSubscriptionOffered =
        JsonUtils.getBoolean(`object`, "isRuSubscriptionOffered", false)
    wasPhotoLandscapeMade = JsonUtils.getBoolean(`object`, "photoLandscapeMade", false)
    wasAnyLandscapeSelected = JsonUtils.getBoolean(`object`, "landscapeWasSelected", false)
    wasLandscapeButtonTapped = JsonUtils.getBoolean(`object`, "landscapeButtonTapped", false)
    landscapeButtonTapTimestamp = TimeUtils.parseTimestamp(JsonUtils.getString(`object`, "landscapeButtonTapTimestamp"))
    landscapeDiscoveryGuideRemindCounter = JsonUtils.getIntOrDefault(`object`, "landscapeDiscoveryGuideRemindCounter", 0)
    reportWeatherGuideRemindCounter = JsonUtils.getIntOrDefault(`object`, "reportWeatherGuideRemindCounter", 0)
    radarButtonGuideRemindCounter = JsonUtils.getIntOrDefault(`object`, "radarButtonGuideRemindCounter", 0)
    notificationPermissionGuideRemindCounter = JsonUtils.getIntOrDefault(`object`, "notificationPermissionGuideRemindCounter", 0)
    toShowExternalStorageAlert = JsonUtils.getBoolean(`object`, "showExternalStorageAlert", TO_SHOW_EXTERNAL_STORAGE_ALERT)
    toAnimatePhotoLandscapes = JsonUtils.getBoolean(`object`, "animatePhotoLandscapes", TO_ANIMATE_PHOTO_LANDSCAPES)
    toShowIceInPhotoLandscapes = JsonUtils.getBoolean(`object`, "showIceInPhotoLandscapes", toShowIceInPhotoLandscapesDefault)
    // Assigned directly, bypassing the setter. An absent key leaves null, so the effective value
    // follows the auto-detected one.
    userToShowWaterInPhotoLandscapes = JsonUtils.getBooleanOrNull(`object`, "showWaterInPhotoLandscapes")
    this.toShowDeviceTimeZoneForHome = JsonUtils.getBooleanOrNull(`object`, "showDeviceTimeZoneForHome")
    gmtCorrectionMinutes = JsonUtils.getIntOrDefault(`object`, "gmtCorrectionMinutes", 0)
    // Settings are touched only when the key is present. A stored value is moved into
    // YoModel.settings, and doWriteJson never writes this key back.
    if (JsonUtils.hasKey(`object`, "immersiveMode")) setImmersiveMode(JsonUtils.getBoolean(`object`, "immersiveMode", IS_IMMERSIVE_MODE))
    rateClickedGmt = TimeUtils.parseTimestamp(JsonUtils.getString(`object`, "rateClickedGmt"))
    installVersion = JsonUtils.getString(`object`, "installVersionCode")
    radarLastUseTimestamp = TimeUtils.parseTimestamp(JsonUtils.getString(`object`, "radarLastUseTimestamp"))
    screenSwipeLastUseTimestamp = TimeUtils.parseTimestamp(JsonUtils.getString(`object`, "screenSwipeLastUseTimestamp"))
    screenSwipeGuideRemindCounter = JsonUtils.getIntOrDefault(`object`, "screenSwipeGuideRemindCounter", 0)
    radarTrialDaysLeft = JsonUtils.getIntOrDefault(`object`, "radarTrialDaysLeft", RADAR_TRIAL_DAYS_LEFT)
    werePhotoLandscapesUpgradedForYoWindow_2_4 = JsonUtils.getBoolean(`object`, "werePhotoLandscapesUpgradedForYoWindow_2_4", false)
    wereRegionsUpgradedForYoWindow_2_7 = JsonUtils.getBoolean(`object`, "wereRegionsUpgradedForYoWindow_2_7", false)
    // The property and key names differ. The key must stay as it is to read existing data.
    seenLandscapeButtonMoved_2_35 = JsonUtils.getBoolean(`object`, "wasLandscapeButtonMoved_2_35", false)
    toShowExitConfirmation = JsonUtils.getBoolean(`object`, "showExitConfirmation", TO_SHOW_EXIT_CONFIRMATION)
    toSkipPostSplashInterstitial = JsonUtils.getBoolean(`object`, "skipPsi", false)
    lastValreFenCheckGmt = JsonUtils.getLongOrDefault(`object`, "lastValreFenCheckGmt", 0)
    lastRainCheckGmt = JsonUtils.getLongOrDefault(`object`, "last_rain_check_gmt", 0)
    storageYoWindowFolder = JsonUtils.getString(`object`, "storageYoWindowFolder")
    lastSaleDate = TimeUtils.parseTimestamp(JsonUtils.getString(`object`, "lastSaleDate"))
    rateSeenGmt = TimeUtils.parseTimestamp(JsonUtils.getString(`object`, "rateSeenGmt"))
    wasRandomLandscapeOfferSeen = JsonUtils.getBoolean(`object`, "randomLandscapeOfferSeen", false)
    wasOpenAnyLandscapeSeen = JsonUtils.getBoolean(`object`, "openAnyLandscapeSeen", false)
    keepTvScreenOn = JsonUtils.getBoolean(`object`, "keepScreenOn", keepTvScreenOnDefault)
    // The flattened keys below need a non-null object.
    if (`object` == null) return
    for (entry in `object`.entries) {
      val key = entry.key
      // Every key is tested against all three patterns. A count or delta value must be a
      // JsonPrimitive, otherwise the cast throws.
      var id = findIdForPostfix(key, "OfferLaunchCount")
      if (id != null) {
        val info = requestOfferInfo(id)
        info.launchCount = JsonCasts.asLong(entry.value as JsonPrimitive)
      }
      id = findIdForPostfix(key, "OfferLaunchDelta")
      if (id != null) {
        val info = requestOfferInfo(id)
        info.launchDelta = JsonCasts.asLong(entry.value as JsonPrimitive)
      }
      // Only the key's presence matters. Its value is not read.
      id = findIdForPrefix(key, "featureSeen_")
      if (id != null) {
        seenFeatureIds.add(id)
      }
    }
  }

  /**
   * Fields written with putBooleanIfChanged are omitted while at their default. The others are
   * written every time.
   */
  override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
    JsonUtils.putBooleanIfChanged(parent, "tutorialComplete", isTutorialComplete, false)
    JsonUtils.putBooleanIfChanged(parent, "tutorialInspectorComplete", isTutorialInspectorComplete, false)
    JsonUtils.putBooleanIfChanged(parent, "tutorialSwipeDownComplete", isTutorialSwipeDownComplete, false)
    JsonUtils.putBooleanIfChanged(parent, "tutorialSwipeDownCancelled", isTutorialSwipeDownCancelled, false)
    JsonUtils.putBooleanIfChanged(parent, "wasHudSwipedDown", wasHudSwipedDown, false)
    JsonUtils.putBooleanIfChanged(parent, "wasHudSwipedUp", wasHudSwipedUp, false)
    JsonUtils.putBooleanIfChanged(parent, "isNotificationPermissionRequested", isNotificationPermissionRequested, false)
    JsonUtils.putBooleanIfChanged(parent, "isRuSubscriptionOffered", isRuSubscriptionOffered, false)
    JsonUtils.putBooleanIfChanged(parent, "photoLandscapeMade", wasPhotoLandscapeMade, false)
    JsonUtils.putBooleanIfChanged(parent, "landscapeWasSelected", wasAnyLandscapeSelected, false)
    JsonUtils.putBooleanIfChanged(parent, "landscapeButtonTapped", wasLandscapeButtonTapped, false)
    JsonUtils.putInt(parent, "landscapeDiscoveryGuideRemindCounter", landscapeDiscoveryGuideRemindCounter)
    JsonUtils.putInt(parent, "reportWeatherGuideRemindCounter", reportWeatherGuideRemindCounter)
    JsonUtils.putInt(parent, "radarButtonGuideRemindCounter", radarButtonGuideRemindCounter)
    JsonUtils.putInt(parent, "notificationPermissionGuideRemindCounter", notificationPermissionGuideRemindCounter)
    JsonUtils.putString(parent, "landscapeButtonTapTimestamp", TimeUtils.formatTimestamp(landscapeButtonTapTimestamp))
    JsonUtils.putBooleanIfChanged(parent, "showExternalStorageAlert", toShowExternalStorageAlert, TO_SHOW_EXTERNAL_STORAGE_ALERT)
    JsonUtils.putBooleanIfChanged(parent, "animatePhotoLandscapes", toAnimatePhotoLandscapes, TO_ANIMATE_PHOTO_LANDSCAPES)
    JsonUtils.putBooleanIfChanged(parent, "showIceInPhotoLandscapes", toShowIceInPhotoLandscapes, toShowIceInPhotoLandscapesDefault)
    // Writes the nullable user choice, not the effective value, so the auto-detected value is
    // never persisted.
    JsonUtils.putBoolean(parent, "showWaterInPhotoLandscapes", userToShowWaterInPhotoLandscapes)
    JsonUtils.putBoolean(parent, "showDeviceTimeZoneForHome", this.toShowDeviceTimeZoneForHome)
    JsonUtils.putInt(parent, "gmtCorrectionMinutes", gmtCorrectionMinutes)
    JsonUtils.putString(parent, "rateClickedGmt", TimeUtils.formatTimestamp(rateClickedGmt))
    JsonUtils.putString(parent, "installVersionCode", installVersion)
    JsonUtils.putString(parent, "radarLastUseTimestamp", TimeUtils.formatTimestamp(radarLastUseTimestamp))
    JsonUtils.putString(parent, "screenSwipeLastUseTimestamp", TimeUtils.formatTimestamp(screenSwipeLastUseTimestamp))
    JsonUtils.putInt(parent, "screenSwipeGuideRemindCounter", screenSwipeGuideRemindCounter)
    JsonUtils.putInt(parent, "radarTrialDaysLeft", radarTrialDaysLeft)
    JsonUtils.putBoolean(parent, "werePhotoLandscapesUpgradedForYoWindow_2_4", werePhotoLandscapesUpgradedForYoWindow_2_4)
    JsonUtils.putBoolean(parent, "wereRegionsUpgradedForYoWindow_2_7", wereRegionsUpgradedForYoWindow_2_7)
    JsonUtils.putBoolean(parent, "wasLandscapeButtonMoved_2_35", seenLandscapeButtonMoved_2_35)
    JsonUtils.putBoolean(parent, "showExitConfirmation", toShowExitConfirmation)
    JsonUtils.putBoolean(parent, "skipPsi", toSkipPostSplashInterstitial)
    JsonUtils.putLong(parent, "lastValreFenCheckGmt", lastValreFenCheckGmt)
    JsonUtils.putLong(parent, "last_rain_check_gmt", lastRainCheckGmt)
    JsonUtils.putString(parent, "storageYoWindowFolder", storageYoWindowFolder)
    JsonUtils.putString(parent, "lastSaleDate", TimeUtils.formatTimestamp(lastSaleDate))
    JsonUtils.putString(parent, "rateSeenGmt", TimeUtils.formatTimestamp(rateSeenGmt))
    JsonUtils.putBoolean(parent, "randomLandscapeOfferSeen", wasRandomLandscapeOfferSeen)
    JsonUtils.putBoolean(parent, "openAnyLandscapeSeen", wasOpenAnyLandscapeSeen)
    JsonUtils.putBoolean(parent, "keepScreenOn", keepTvScreenOn)
    // Flattens each OfferInfo into two keys, which the postfix matching in doReadJson reverses.
    for (entry in offerMap.entries) {
      val id = entry.key
      JsonUtils.putLong(parent, id + "OfferLaunchCount", entry.value.launchCount)
      JsonUtils.putLong(parent, id + "OfferLaunchDelta", entry.value.launchDelta)
    }
    for (id in seenFeatureIds) {
      JsonUtils.putBoolean(parent, "featureSeen_$id", true)
    }
  }

  /**
   * Invalidates even when the value written equals the current one.
   */
  fun setImmersiveMode(value: Boolean) {
    YoModel.settings.putBoolean("immersiveMode", value)
    invalidate()
  }

  const val IS_IMMERSIVE_MODE = false

  const val TO_SHOW_EXTERNAL_STORAGE_ALERT = true

  const val TO_ANIMATE_PHOTO_LANDSCAPES = true

  /**
   * Private const, inlined where used, so declaring it after its users is fine.
   */
  private const val toShowIceInPhotoLandscapesDefault = true

  const val TO_SHOW_EXIT_CONFIRMATION = true

  const val ID_SALE: String = "sale"
  const val ID_PHOTO_LANDSCAPE = "photoLandscape"

  const val ID_ONGOING_NOTIFICATION_MISSING = "temperatureNotificationMissing"

  /**
   * These vals must be initialized before init below, which holds because initializers and init
   * run in textual order.
   */
  val seenLandscapes = SeenLandscapes

  val parallax = Parallax

  val haveFun = Fun

  val appUpdate = AppUpdate

  /**
   * Registers the nested nodes, then computes the water auto value: true unless Android with an
   * SDK below 21.
   */
  init {
    addChild(seenLandscapes)
    addChild(parallax)
    addChild(haveFun)
    addChild(appUpdate)
    addChild(backgroundLocationDisabledGuide)
    addChild(alarmNotificationDisabledGuide)
    addChild(authoredLandscapesAndroidQMigrationGuide)
    addChild(paymentIsBackSoonRuGuide)
    toShowWaterInPhotoLandscapesAuto = AppBuildInfo.let {
      !it.isAndroid || it.sdkVersion >= 21
    }
  }
}

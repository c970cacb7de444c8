/*
 * Tracks licence state: whether the user is unlimited (from the edition or the billing model), the
 * trial start time, a local discount, and guesses about whether the account is from Russia or
 * Belarus. onChange is dispatched when the unlimited flag changes, when the trial is reset, or
 * when change() is called. Setting the region guesses does not dispatch it. readJson restores the
 * trial and discount, and writeJson saves them. billingModel must be assigned before start()
 * unless the edition is UNLIMITED, because updateUnlimited fails without it.
 */
package yo.lib.mp.model

import app.time.TimeUtils
import app.core.Clock
import app.core.DebugFlags
import i18n.Strings
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import yo.lib.mp.model.location.LocationInfoCollection

class LicenseManager {
    @JvmField
    var onChange = EventDispatcher2()
    val localDiscount = LocalDiscount()
    @JvmField
    var billingModel: IBillingModel? = null
    /**
     * TimeUtils.isUnset decides when no trial exists, and findTrialAgeDays then returns -1.
     */
    var trialStartGmt = 0L

    var wasUserOriginDetected = false
    var isRussiaAccountEstimation: Boolean = false
    var isBelarusAccountEstimation: Boolean = false

    /**
     * Returns -1 when no trial start is set, which isTrial reads as "not in trial".
     */
    private fun findTrialAgeDays(): Long {
        if (TimeUtils.isUnset(this.trialStartGmt)) return -1
        return TimeUtils.daysBetween(TimeUtils.nowGmt(), this.trialStartGmt)
    }

    val limitedDaysCount: Int
        get() {
            return -1
        }

    /**
     * Only changes the field; it neither dispatches onChange nor saves.
     */
    fun discardTrial() {
        trialStartGmt = -1
    }

    /**
     * Whether unlocking is available for users estimated to be from RU/BE region.
     * Setting the estimations does not dispatch onChange; call [change] when all detections are done.
     */
    val canUnlockForPeople: Boolean
        get() = (isRussiaAccountEstimation || isBelarusAccountEstimation) && DebugFlags.isDebug == false && YoModel.remoteConfig.getCanUnlockForRu() && YoModel.store != Store.HUAWEI && YoModel.isRustore == false && YoModel.store != Store.APPBAZAR

    /**
     * First guesses the region from the country of the locale. If home comes from geo location or
     * a fixed home, the home location's info overrides that guess. Example: the locale country is
     * "ru", home is not in Russia and isEmigrant is false, so isRussiaAccountEstimation stays
     * true; if isEmigrant is true, it becomes false.
     */
    fun updateUserOrigin() {
        val realAccountLocaleTag = Strings.getLocaleTag()

        val accountRegionCode = Strings.getCountry(realAccountLocaleTag)
        this.isRussiaAccountEstimation = accountRegionCode == "ru"
        this.isBelarusAccountEstimation = accountRegionCode == "be"

        this.wasUserOriginDetected = true

        val valueDetectedByIp = YoModel.locationManager.isGeoLocationEnabled || YoModel.locationManager.isFixedHomeDefined()
        // Without geo location or a fixed home, the guess from the locale stands.
        if (!valueDetectedByIp) return

        val homeId = YoModel.locationManager.resolveHomeId()
        // Throws when the home id has no location info.
        val homeInfo = checkNotNull(LocationInfoCollection.getOrNull(homeId)) { "homeInfo is null, homeId=${homeId}" }
        this.isRussiaAccountEstimation = homeInfo.isRussia || (accountRegionCode == "ru" && !homeInfo.isEmigrant)
        this.isBelarusAccountEstimation = homeInfo.isBelarus || (accountRegionCode == "be" && !homeInfo.isEmigrant)
    }

    var isUnlimited = false

    /**
     * True only for the FREE edition on the stores listed.
     */
    val isSubscriptionPowered: Boolean
        get() {
            return YoModel.edition == Edition.FREE && (YoModel.store == Store.PLAY_STORE || YoModel.store == Store.BETA || YoModel.store == Store.HUAWEI || YoModel.isRustore || YoModel.store == Store.APPBAZAR)
        }

    fun isFree(): Boolean {
        return !this.isUnlimited
    }

    fun isNoAdsPurchased(): Boolean {
        return this.isUnlimited
    }

    /**
     * Example: a trial age of 3 leaves 7 - 3 = 4, so the result is true. An age of 8 leaves -1, so
     * it is false. An age of 7 is still true.
     */
    fun isTrial(): Boolean {
        val trailAge = findTrialAgeDays()
        if (trailAge < 0) return false
        val trialAgeRemained = 7 - trailAge
        return trialAgeRemained >= 0
    }

    /**
     * A null billing controller counts as "discount not granted", so sale mode is off.
     */
    val isSaleMode: Boolean
        get() = this.getDiscountPercent() > 0 && (YoModel.billingController?.isDiscountStillGranted() ?: false) && !this.canUnlockForPeople && YoModel.isSaleAvailable

    /**
     * Changes with the local year and month, so each month gets a separate feature id.
     */
    val discountSaleFeatureId: String?
        get() {
            if (!this.isSaleMode) return null
            val localDate = TimeUtils.nowLocal()
            return "discountSale_" + TimeUtils.getYear(localDate) + "/" + TimeUtils.getMonth(localDate)
        }

    /**
     * An active local discount takes precedence over the remote config percent, and yearDiscountId
     * uses the same order.
     */
    fun getDiscountPercent(): Int {
        val localDiscount = YoModel.licenseManager.localDiscount
        if (localDiscount.isActive()) {
            return localDiscount.getValuePercent()
        }
        return YoModel.remoteConfig.getDiscountPercent()
    }

    val yearDiscountId: String?
        get() {
            if (this.localDiscount.isActive()) {
                return this.localDiscount.yearDiscountId
            }
            return YoModel.remoteConfig.getString("sale_year_sku")
        }

    fun resetTrialStart() {
        trialStartGmt = TimeUtils.nowGmt()
        onChange.dispatch()
    }

    fun readJson(optionsJson: JsonElement?) {
        localDiscount.readJson(optionsJson)
        trialStartGmt = TimeUtils.parseGmt(JsonUtils.getString(optionsJson, "trialStartGmt"))
    }

    /**
     * Subscribes to subscription changes only when a billing model exists, then computes the flag
     * once right away.
     */
    fun start() {
        val subscriptionChanges = billingModel?.onSubscriptionChange

        subscriptionChanges?.addListener {
            updateUnlimited()
        }
        updateUnlimited()
    }

    fun updateUnlimited() {
        val edition = YoModel.edition
        var isUnlimited = edition == Edition.UNLIMITED
        // Only a non-UNLIMITED edition consults the billing model, and a null model throws here.
        if (!isUnlimited) {
            val billingModel = this.billingModel ?: error("Required value was null.")
            isUnlimited = billingModel.isUnlimitedSubscribed || billingModel.isUnlockedForPeople
        }
        // Dispatches only on a real change, so repeated subscription events with no effect stay
        // silent.
        if (this.isUnlimited == isUnlimited) return
        this.isUnlimited = isUnlimited

        onChange.dispatch()
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        Clock.get().checkThread()
        localDiscount.writeJson(map)
        JsonUtils.putString(
            map = map,
            key = "trialStartGmt",
            s = TimeUtils.formatGmt(this.trialStartGmt),
        )
    }

    fun allNativeLandscapesAllowed(): Boolean {
        // all native landscapes are allowed on a notable date of the home location
        val info = LocationInfoCollection.get(YoModel.locationManager.resolveHomeId())
        return info.isNotableDate(TimeUtils.getLocalDate(info.timeZone), 4)
    }

    fun change() {
        onChange.dispatch()
    }

    companion object {
        const val TRIAL_DAYS: Int = 7

        const val REWARDED_VIDEO_LANDSCAPE_TRIAL_DAY_COUNT: Int = 3
    }
}

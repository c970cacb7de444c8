/*
 * Holds billing state: the current purchase, the unlocked-for-people flag and a pending-change
 * flag. It persists them as JSON and derives the SKUs to offer. The purchase and
 * isUnlockedForPeople setters mark the model invalid, apply it (invalidating billing options and
 * applying the global options), update the license manager and dispatch onSubscriptionChange.
 * readJson restores state without those side effects, and writeJson writes the same keys back.
 */
package yo.lib.mp.model.billing

import app.billing.PurchaseInfo
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.core.DebugFlags
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.json.JsonUtils
import app.telemetry.CrashReporting
import yo.lib.mp.model.IBillingModel
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.BillingOptions

class BillingModel: IBillingModel {
    /**
     * apply does nothing until invalidate has set this.
     */
    private var isInvalid = false

    /**
     * Whether subscription change is pending to be applied
     */
    var isSubscriptionChangePending: Boolean = false
        private set

    private var _isUnlockedForPeople: Boolean = false

    override var isUnlockedForPeople: Boolean
        get() = _isUnlockedForPeople
        set(value) {
            // Equal values return early, so listeners fire only on a real change.
            if (_isUnlockedForPeople  == value) return
            _isUnlockedForPeople = value
            invalidate()
            apply()
            YoModel.licenseManager.updateUnlimited()
            onSubscriptionChange.dispatch()
        }

    /**
     * Whether the user has already tried an introductory subscription.
     */
    override var hasUserTriedIntroductorySubscription = false

    override var onSubscriptionChange = EventDispatcher2()

    override var isUnlimitedSubscribed = false

    @JvmField
    var werePurchasesUpdated = false
    var _purchase: PurchaseInfo? = null
    var purchase: PurchaseInfo?
        get() = _purchase
        set(value) {
            // Runs before the equality checks, so even reassigning the same purchase can trigger
            // the unlock.
            if (YoModel.licenseManager.canUnlockForPeople && value != null) {
                checkNotNull(YoModel.licenseManager.billingModel).isUnlockedForPeople = true
            }
            if (_purchase == null && value == null) return
            // Only SKUs are compared: replacing an "unlimited_yearly" purchase with another
            // "unlimited_yearly" one keeps the old object and fires nothing.
            if (value != null && _purchase != null && _purchase!!.sku == value.sku) return
            _purchase = value
            invalidate()
            apply()
            updateUnlimitedSubscribed()
            // Cleared by applyPendingSubscriptionChange, which must only be called while this is
            // true.
            isSubscriptionChangePending = true
            onSubscriptionChange.dispatch()
        }

    private fun invalidate() {
        isInvalid = true
    }

    private fun updateUnlimitedSubscribed() {
        // Any non-null purchase counts as subscribed, lifetime included.
        val isSubscribed = purchase != null
        if (isUnlimitedSubscribed == isSubscribed) return
        isUnlimitedSubscribed = isSubscribed
        YoModel.licenseManager.updateUnlimited()
    }

    fun apply() {
        if (!isInvalid) return
        BillingOptions.invalidate()
        YoModel.options.apply()
    }

    fun applyPendingSubscriptionChange() {
        // error throws IllegalStateException when no change is pending.
        if (!isSubscriptionChangePending) error("myIsSubscriptionChangePending is false")
        isSubscriptionChangePending = false
        invalidate()
        apply()
    }

    /**
     * SKU of the monthly subscription from the remote config, [UNLIMITED_MONTHLY] by default.
     */
    val monthlySku: String
        get() {
            return YoModel.remoteConfig.getString("month_sku") ?: UNLIMITED_MONTHLY
        }

    /**
     * The ID of the yearly subscription from the remote config.
     * Can return a coupon or discount ID instead.
     */
    val yearlySku: String
        get() {
            // With the coupon, test builds get "yearly_40_off". Otherwise a non-zero discount
            // selects yearDiscountId, or "yearly_40_off" when that is null. With a zero discount,
            // the remote or test ID is used, and null becomes "unlimited_yearly". Unlike the
            // controller, null is not logged and an empty string is returned as is.
            var yearlySubscriptionId = YEARLY_40_OFF
            if (coupon == HUAWEI_PROMO_40_OFF_FIRST_YEAR_COUPON) {
                return if (DebugFlags.isTest) yearlySubscriptionId else HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID
            }
            var remoteYearlyId = YoModel.remoteConfig.getString("year_sku")
            if (YoModel.store == Store.RUSTORE && DebugFlags.isTest) {
                remoteYearlyId = TEST_DAY_SUBSCRIPTION_ID
            }
            if (YoModel.store == Store.APPBAZAR && DebugFlags.isTest) {
                remoteYearlyId = "test_day_16"
            }
            if (remoteYearlyId == null) remoteYearlyId = UNLIMITED_YEARLY
            val discount = YoModel.licenseManager.getDiscountPercent()
            val firstYearDiscountId = YoModel.licenseManager.yearDiscountId
            if (firstYearDiscountId != null) {
                yearlySubscriptionId = firstYearDiscountId
            }
            val temporaryId = if (discount != 0) yearlySubscriptionId else remoteYearlyId
            return temporaryId
        }

    val lifetimeSku: String
        get() {
            // Matches the lifetime IDs that the controller's findPurchase accepts.
            return if (DebugFlags.isTest) {
                "test_inapp_36"
            } else UNLIMITED_LIFETIME
        }

    /**
     * Coupon code; [HUAWEI_PROMO_40_OFF_FIRST_YEAR_COUPON] selects the 40% off yearly subscription.
     */
    var coupon: String? = null

    fun readJson(o: JsonObject?) {
        // Missing keys read as false.
        isSubscriptionChangePending = JsonUtils.getBoolean(o, "changePending", false)
        _isUnlockedForPeople = JsonUtils.getBoolean(o, "unlockedForPeople", false)
        hasUserTriedIntroductorySubscription = JsonUtils.getBoolean(o, "hasUserTriedIntroductorySubscription", false)
        val subscriptionObject = JsonUtils.getObject(o, "subscription")
        val purchaseObject = JsonUtils.getObject(subscriptionObject, "purchase")
        // Outside RuStore and AppBazar, a stored purchase without a signature is logged and
        // reading stops. The flags are already restored, but the previous purchase and
        // isUnlimitedSubscribed stay as they were.
        if (purchaseObject != null
            && YoModel.store != Store.RUSTORE
            && YoModel.store != Store.APPBAZAR
            && JsonUtils.getString(subscriptionObject, "signature") == null) {
            CrashReporting.log(IllegalStateException("Purchase signature is null"))
            return
        }
        _purchase = null
        if (purchaseObject != null) {
            val purchaseInfo = PurchaseInfo()
            purchaseInfo.parseJson(checkNotNull(o))
            _purchase = purchaseInfo
        }
        // Set directly rather than through updateUnlimitedSubscribed, so the license manager is
        // not notified and no event fires.
        isUnlimitedSubscribed = purchase != null
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        JsonUtils.putBoolean(parent, "changePending", isSubscriptionChangePending)
        JsonUtils.putBoolean(parent, "unlockedForPeople", _isUnlockedForPeople)
        JsonUtils.putBoolean(parent, "hasUserTriedIntroductorySubscription", hasUserTriedIntroductorySubscription)
        // The purchase writes its own entries into the same parent map; nothing is written for it
        // when there is none.
        purchase?.writeTo(parent)
    }

    companion object {
        const val UNLIMITED_MONTHLY = "unlimited_monthly"
        const val UNLIMITED_YEARLY = "unlimited_yearly"
        const val UNLIMITED_LIFETIME = "unlimited_lifetime"
        const val YEARLY_40_OFF = "yearly_40_off"
        const val HUAWEI_PROMO_40_OFF_FIRST_YEAR_COUPON = "yo2021"
        const val HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID = "one_year_40_off"
        const val TEST_DAY_SUBSCRIPTION_ID = "test_day_2"
    }
}

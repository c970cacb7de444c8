/*
 * Keeps the shared billing model in step with a billing service. start marks the controller
 * started and gives the service a callback; on each purchase update the callback picks a
 * qualifying purchase from the service's known purchases, stores it on the model and applies it.
 * createSkuDetailsTask builds the product IDs to query from remote config, the store and test
 * flags, then asks the service for a task that loads their details.
 */
package yo.lib.mp.model.billing

import billing.BillingService
import app.billing.PurchaseInfo
import app.core.DebugFlags
import rs.lib.mp.task.Task2
import app.telemetry.CrashReporting
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel

class BillingController(service: BillingService) {
    var isStarted: Boolean = false

    var service: BillingService? = null
        private set

    /**
     * If no purchase qualifies, the model keeps its current purchase rather than clearing it;
     * apply still runs, but writes only if the model was invalidated.
     */
    private val onPurchasesUpdated: () -> Unit = {
        this.service?.let {
            findPurchase(it.knownPurchases)?.let { purchase -> model.purchase = purchase }
        }
        model.apply()
    }

    val model: BillingModel
        get() = YoModel.billingModel

    /**
     * Picks the last purchase whose SKU is a subscription or a lifetime purchase.
     */
    private fun findPurchase(list: List<PurchaseInfo>): PurchaseInfo? {
        var found: PurchaseInfo? = null
        for (purchase in list) {
            val sku = purchase.sku
            // Substring matching also accepts IDs such as "yearly_40_off", and later matches
            // overwrite earlier ones: for ["unlimited_monthly", "unlimited_yearly"] the yearly
            // purchase is returned.
            if (sku.contains("monthly")
                || sku.contains("yearly")
                || (sku == BillingModel.UNLIMITED_LIFETIME && YoModel.store == Store.RUSTORE)
                || sku == "test_inapp_36"
                || sku == BillingModel.TEST_DAY_SUBSCRIPTION_ID
                || sku == "test_day_16") {
                found = purchase
            }
        }
        return found
    }

    fun createSkuDetailsTask(forceUpdate: Boolean): Task2 {
        val skus = ArrayList<String>()
        // A null config value falls back to the default, while an empty string leaves this SKU out
        // of the query.
        val monthSku = YoModel.remoteConfig.getString("month_sku") ?: BillingModel.UNLIMITED_MONTHLY
        if (monthSku != "") {
            skus.add(monthSku)
        }
        var yearSku = YoModel.remoteConfig.getString("year_sku")
        if (YoModel.store == Store.RUSTORE && DebugFlags.isTest) {
            yearSku = BillingModel.TEST_DAY_SUBSCRIPTION_ID
        }
        if (YoModel.store == Store.APPBAZAR && DebugFlags.isTest) {
            yearSku = "test_day_16"
        }
        // Only null is logged and replaced; an empty year_sku, from config or an override, skips
        // the yearly SKU.
        if (yearSku == null) {
            CrashReporting.log(IllegalStateException("yearSku is null"))
            yearSku = BillingModel.UNLIMITED_YEARLY
        }
        if (yearSku != "") {
            skus.add(yearSku)
        }
        if (YoModel.store == Store.RUSTORE) {
            skus.add(model.lifetimeSku)
        }
        val saleYearSku = YoModel.remoteConfig.getString("sale_year_sku") ?: BillingModel.YEARLY_40_OFF
        if (saleYearSku != "") {
            skus.add(saleYearSku)
        }
        if (YoModel.store == Store.HUAWEI) {
            skus.add(BillingModel.HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID)
        }
        // Throws IllegalStateException when no service is set.
        return checkNotNull(service).createSkuDetailsTask(skus, forceUpdate)
    }

    /**
     * Any non-zero percent counts, negative values included.
     */
    fun isDiscountStillGranted(): Boolean {
        return YoModel.licenseManager.getDiscountPercent() != 0
    }

    fun openSubscriptionPage(subscription: PurchaseInfo) {
        val sku = subscription.sku
        service?.openSubscriptionPage(sku)
    }

    fun start() {
        // Set even when there is no service to start.
        isStarted = true
        service?.start(onPurchasesUpdated)
    }
}

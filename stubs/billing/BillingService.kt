// Stand-in for the store billing service (the store billing SDK is not available to this build).
// Written from its callers (BillingController, BillingServiceFactory, YoModel). It always answers
// "not purchased": it knows no purchases and offers no SKU details. Only a test's own call to
// setKnownPurchasesForTest may change what it reports.
package billing

import app.billing.PurchaseInfo
import rs.lib.mp.RsError
import rs.lib.mp.task.Task2

open class BillingService {
    private var purchases: List<PurchaseInfo> = emptyList()
    private var onPurchasesUpdated: (() -> Unit)? = null

    /**
     * Purchases the store reports for this user; empty, as nothing was purchased.
     */
    val knownPurchases: List<PurchaseInfo>
        get() = purchases

    /**
     * Reports the known purchases once at start, and again whenever a test changes them.
     */
    fun start(onPurchasesUpdated: () -> Unit) {
        this.onPurchasesUpdated = onPurchasesUpdated
        onPurchasesUpdated()
    }

    /**
     * No store is reachable, so the task finishes with an error and no SKU details.
     */
    fun createSkuDetailsTask(skus: List<String>, forceUpdate: Boolean): Task2 {
        return object : Task2() {
            override fun doStart() {
                errorFinish(RsError("billing", "Billing is not available"))
            }
        }
    }

    /**
     * There is no store page to open.
     */
    fun openSubscriptionPage(sku: String) {
    }

    /**
     * For tests only: sets the purchases reported from now on.
     */
    fun setKnownPurchasesForTest(list: List<PurchaseInfo>) {
        purchases = list
        onPurchasesUpdated?.invoke()
    }
}

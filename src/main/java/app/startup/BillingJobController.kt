package app.startup

import app.core.Log2
import yo.lib.mp.model.YoModel

/**
 * The billing work that the host defers until after load: once scheduled, it refreshes the store's
 * product details, when a billing controller is set up.
 */
class BillingJobController {
    fun onServiceScheduled() {
        val controller = YoModel.billingController
        if (controller == null) {
            Log2.info("BillingJobController: no billing controller")
            return
        }
        controller.createSkuDetailsTask(false).start()
    }
}

/*
 * Supplies the sign-in controller for an activity by asking the platform factory held on Host to
 * create it.
 */
package app.startup

import android.app.Activity
import app.base2.ActivityFactory
import signin.SignInController

class ActivityOverlayProvider internal constructor() : ActivityFactory() {
    override fun createController(activity: Activity): SignInController {
        return Host.platformFactory.createHelpView(activity)
    }
}

package app.base2

import maps.MapFactory
import app.core.Analytics

object AppServices {
    /**
     * Lateinit properties throw if read before they are assigned; analytics alone may stay null.
     */
    @JvmStatic
    lateinit var signInClientAccess: ActivityFactory
    @JvmStatic
    lateinit var dynamicLinks: ItemFactory
    @JvmStatic
    lateinit var fileProviderAuthority: String
    @JvmStatic
    var analytics: Analytics? = null
    @JvmStatic
    lateinit var mapFactory: MapFactory
    /** The ongoing notification's controller, told of activity state changes; null when notifications are unavailable. */
    @JvmStatic
    var ongoingNotificationController: common.Analytics? = null
}

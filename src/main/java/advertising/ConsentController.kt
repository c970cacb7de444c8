package advertising

import rs.lib.mp.ad.IConsentController

/**
 * The consent controller of the app's advertising (YoAdvertising.consentController), null while
 * no consent form is used.
 */
interface ConsentController : IConsentController

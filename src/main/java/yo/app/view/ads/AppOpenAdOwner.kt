package yo.app.view.ads

/**
 * Owns the ad that may be shown when the app is opened; the start-up code makes a new one on each
 * request (AppOpenAdOwnerProvider). No ad network is part of this build, so it never holds an ad.
 */
class AppOpenAdOwner

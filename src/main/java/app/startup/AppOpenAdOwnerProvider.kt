/*
 * Function object that builds a new AppOpenAdOwner on each call.
 */
package app.startup

import yo.app.view.ads.AppOpenAdOwner

internal object AppOpenAdOwnerProvider : () -> AppOpenAdOwner {
    override fun invoke(): AppOpenAdOwner {
        return AppOpenAdOwner()
    }
}

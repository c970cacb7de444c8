/*
 * Satisfies this storage strategy only while the device's current resource configuration reports
 * portrait orientation.
 */
package app.orientation

import android.content.Context
import android.content.res.Configuration
import app.storage.StorageStrategy

class PortraitOrientationCheck(private val context: Context): StorageStrategy() {
    override fun isSatisfied(): Boolean {
        return context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }
}

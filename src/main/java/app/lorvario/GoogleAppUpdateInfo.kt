/*
 * Adapts a Play Core AppUpdateInfo to the app's UpdateInfo interface; each method passes straight
 * through to the wrapped object, which GoogleAppUpdate.startUpdateFlow unwraps again.
 */
package app.lorvario

import com.google.android.play.core.appupdate.AppUpdateInfo
import appupdate.UpdateInfo

public class GoogleAppUpdateInfo(
    public val native:AppUpdateInfo
    ): UpdateInfo {

    override fun installStatus(): Int {
        return native.installStatus()
    }

    override fun isUpdateTypeAllowed(updateType: Int): Boolean {
        return native.isUpdateTypeAllowed(updateType)
    }

    override fun updateAvailability(): Int {
        return native.updateAvailability()
    }
}

/*
 * Builds debug report text for the QuasaRel window: extraInfo lists the screen size class, TV
 * detection from two sources and the UI mode type, and footerInfo yields short space-prefixed
 * flags. Both getters reach the activity through the window's fragment on every read.
 */
package app.quasarel

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import app.android.DeviceUtils
import app.main.ReportComposer
import app.options.NotificationOptions
import app.startup.Host
import app.base2.DeviceProfile

class DeviceDebugInfo(awin: QuasaRelBase) : ReportComposer(awin) {
  private val window: QuasaRelBase = awin
  private val activity: Activity
    get() = window.fragment.requireActivity()

  override val extraInfo: String
    get() {
      var result = ""
      val activity: Activity = this.activity
      // Masking keeps only the size bits of screenLayout, so the value is one of the
      // SCREENLAYOUT_SIZE constants, such as 3 for large.
      val screenLayoutSize = activity.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
      result += "screenLayoutSize=" + screenLayoutSize + "\n"
      result += "DeviceProfile.isTv=" + DeviceProfile.isTv + "\n"
      result += "RsAndroidUtil.isTv=" + DeviceUtils.isTelevision(window.context) + "\n"
      val uiModeManager = window.context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
      result += "uiModeManager.currentModeType=" + uiModeManager.currentModeType + "\n"
      return result
    }

  override val footerInfo: String?
    get() {
      var result = ""
      result += if (DeviceUtils.isOnExternalStorage(activity)) " SD" else ""
      // The !t flag appears when notifications are off entirely or when only the temperature one
      // is disabled.
      if (!NotificationOptions.isEnable || !NotificationOptions.temperature.isEnabled) result += " !t"
      if (Host.isActive) result += " w"
      return result
    }
}

package settings

import android.content.Context
import promo.SettingsOptions

/** The Android host's settings options, read through the context of the window's screen. */
class AndroidSettingsOptions(val context: Context) : SettingsOptions()

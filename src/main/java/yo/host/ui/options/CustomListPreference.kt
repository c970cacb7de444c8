package yo.host.ui.options

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference

/**
 * The list preference of the settings screens: SettingsFragment fills its entries, values and
 * summary from a Chapter of the screen's model.
 */
class CustomListPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ListPreference(context, attrs)

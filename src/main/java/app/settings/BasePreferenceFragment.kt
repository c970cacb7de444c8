/*
 * Base preference screen that builds its preferences only when the host is ready. If the activity
 * is a BaseHostActivity, it must report isAsyncReady; any other activity counts as ready.
 * Subclasses build their preferences in createPreferences, which onCreate calls instead of
 * onCreatePreferences. Dividers are hidden, and both the change and click handlers return false by
 * default.
 */
package app.settings

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.activity.BaseHostActivity
import yo.lib.mp.model.YoModel

abstract class BasePreferenceFragment : PreferenceFragmentCompat(), Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    private var hostReady = false

    init {
        setRetainInstance(false)
    }

    /**
     * Left empty because preferences are built from onCreate through createPreferences.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checked once per instance; if the host is not ready here, createPreferences is never
        // called for this fragment.
        hostReady = canShowPreferences()
        if (hostReady) {
            createPreferences(savedInstanceState)
        }
        if (YoModel.toForceFullScreenActivities) {
            val decorView = requireActivity().window.decorView
            // The immersive flag is ORed into the existing flags, so the other system UI flags are
            // kept.
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // A transparent drawable with zero height hides the list dividers.
        setDivider(ColorDrawable(Color.TRANSPARENT))
        setDividerHeight(0)
        return view
    }

    protected abstract fun createPreferences(savedInstanceState: Bundle?)

    private fun canShowPreferences(): Boolean {
        // A null activity is not a BaseHostActivity, so it yields true; a BaseHostActivity yields
        // true only when isAsyncReady returns true.
        return if (activity is BaseHostActivity) {
            (activity as BaseHostActivity?)?.isAsyncReady() == true
        } else {
            true
        }
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        // Returning false rejects the change, so the preference does not store the new value.
        return false
    }

    override fun onPreferenceClick(preference: Preference): Boolean {
        return false
    }
}

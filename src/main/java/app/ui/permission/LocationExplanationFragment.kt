/*
 * Onboarding card that explains why location access is needed and hands control back to the
 * location onboarding flow when Next is pressed. createView fills every text through Strings and
 * shows the background-location note only below Android R. For free licenses it appends a sentence
 * about ads to that note. The illustration is hidden in landscape on compact layouts and is
 * checked again on each configuration change. The card cannot be skipped.
 */
package app.ui.permission

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.activity.BaseCardFragment
import app.flags.AppBuildInfo
import i18n.Strings
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.YoModel

class LocationExplanationFragment : BaseCardFragment() {
    init {
        setLogTag("ExplanationFragment")
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Orientation decides whether the image shows, so it is recomputed after a rotation.
        updateImageVisibility(requireView())
    }

    override fun isSkippable(): Boolean = false

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.location_permission_explanation_fragment, container, false)
        view.findViewById<Button>(R.id.button).let { button ->
            button.text = Strings.get("Next")
            val activity = activity as MainActivity
            // The host must be a MainActivity whose onboardingFlow is set; otherwise the cast or
            // error() throws while the view is being built.
            val flow = activity.onboardingFlow ?: error("Required value was null.")
            button.setOnClickListener { onNextClick(flow, it) }
        }
        view.findViewById<TextView>(R.id.top_text).text = Strings.get("Allow YoWindow to access your location")
        view.findViewById<TextView>(R.id.bottom_text).text = Strings.get("Get accurate weather forecast right for your location.")
        val backgroundInfo = view.findViewById<TextView>(R.id.background_info)
        // On Android R and later the note is hidden, though its text below is still filled in.
        val isAndroidR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        backgroundInfo.visibility = if (isAndroidR) View.GONE else View.VISIBLE

        var backgroundInfoText = Strings.get("YoWindow accesses device location in the background to display the weather at your current location inside the widgets and the live wallpaper.")
        if (YoModel.licenseManager.isFree()) {
            backgroundInfoText += " " + Strings.get("This data is also used to support ads.")
        }
        backgroundInfo.text = backgroundInfoText
        updateImageVisibility(view)
        return view
    }

    private fun updateImageVisibility(view: View) {
        val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        view.findViewById<ImageView>(R.id.image).run {
            // For example, portrait always shows the image, while landscape shows it only when
            // AppBuildInfo.isCompactLayout() returns false.
            visibility = if (isPortrait || !AppBuildInfo.isCompactLayout()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    companion object {
        /**
         * The clicked view is not used; a click only advances the flow past the explanation step.
         */
        private fun onNextClick(flow: LocationOnboardingController, view: View?) {
            flow.onExplanationNext()
        }
    }
}

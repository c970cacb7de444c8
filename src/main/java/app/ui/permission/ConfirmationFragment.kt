/*
 * Shows the city found by IP lookup and asks the user to confirm it, passing the answer to the
 * activity's onboarding controller. createView needs a MainActivity with a non-null onboardingFlow
 * whose detectedLocationInfo is already set, and throws otherwise. "Yes" calls onConfirmationOk,
 * which saves the IP location, and "No" calls onConfirmationNo, which finishes onboarding without
 * saving it.
 */
package app.ui.permission

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.activity.BaseCardFragment
import i18n.Strings
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.location.LocationInfoCollection

class ConfirmationFragment : BaseCardFragment() {
    init {
        setLogTag("ConfirmationFragment")
    }

    override fun isAlwaysReady(): Boolean {
        return false
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(
            R.layout.ip_location_confirmation_fragment,
            container, false)

        val activity = activity as MainActivity
        // Throws IllegalStateException if the activity has no onboarding flow; the cast above
        // throws if the host is not MainActivity.
        val controller = checkNotNull(activity.onboardingFlow)

        val rightButton = view.findViewById<Button>(R.id.right_button)
        rightButton.setActivated(true)
        rightButton.setText(Strings.localize("Yes"))
        rightButton.setOnClickListener { onYesClick(controller, it) }
        val leftButton = view.findViewById<Button>(R.id.left_button)
        leftButton.setText(Strings.localize("No"))
        leftButton.setOnClickListener { onNoClick(controller, it) }

        val topText = view.findViewById<TextView>(R.id.top_text)
        // The controller shows this fragment only after checking detectedLocationInfo, so this
        // throw guards a view recreated outside that path.
        val ipLocationInfo = controller.detectedLocationInfo
            ?: throw NullPointerException("ipLocationInfo is null")

        // The title comes from the collection entry for the city id resolved from the IP result.
        topText.text = LocationInfoCollection.get(ipLocationInfo.resolveCityId()).formatTitle()

        val bottomText = view.findViewById<TextView>(R.id.bottom_text)
        bottomText.text = Strings.localize("Is this your location?")

        return view
    }

    companion object {
        private fun onYesClick(controller: LocationOnboardingController, v: View) {
            controller.onConfirmationOk()
        }

        private fun onNoClick(controller: LocationOnboardingController, v: View) {
            controller.onConfirmationNo()
        }
    }
}

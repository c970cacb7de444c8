/*
 * The advanced settings screen is shown in the content view, and taps on its preference keys are
 * handled here. Some keys return a result code to the caller and finish the activity. Others open
 * the server domain dialog or the account list screen.
 */
package yo.host.ui.options

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import app.melrarel.MelraRelViewModel
import app.debug.ServerDomainDialog
import app.activity.BaseHostActivity
import i18n.Strings
import app.settings.SettingsFragment
import app.settings.debug.DebugSettingsMenu
import app.settings.debug.SettingsMenuBase
import app.startup.Host
import yo.app.R
import yo.host.ui.options.comments.MelraRelActivity
import yo.lib.mp.model.YoModel

class AdvancedActivity : BaseHostActivity(Host.startupGate, android.R.id.content) {
	override fun initHostContent(bundle: Bundle?) {
		title = Strings.localize("Advanced")
	}

	override fun createFragment(bundle: Bundle?): Fragment {
		return AdvancedSettingsFragment()
	}

	class AdvancedSettingsFragment : SettingsFragment(R.xml.advanced_settings) {
		override fun createModel(): SettingsMenuBase {
			return ViewModelProvider(this).get(DebugSettingsMenu::class.java)
		}

		/**
		 * Keys are compared ignoring case. Returning true marks the click as handled, while false
		 * for any other key lets the preference run its default handling.
		 */
		override fun onPreferenceTreeClick(preference: Preference): Boolean {
			val key = preference.key
			var completed = true

			val activity: Activity = requireActivity()
			if ("send_report".equals(key, ignoreCase = true)) {
				// When email is unavailable, a thank-you toast is shown. In either case the
				// activity returns 5 to its caller and closes.
				if (!YoModel.isEmailAvailable) {
					Toast.makeText(requireActivity(), Strings.localize("Thank you!"), Toast.LENGTH_SHORT).show()
				}
				activity.setResult(5)
				activity.finish()
			} else if ("root_domain".equals(key, ignoreCase = true)) {
				ServerDomainDialog.showServerDialog(requireContext())
			} else if ("advertising".equals(key, ignoreCase = true)) {
				activity.setResult(8)
				activity.finish()
			} else if ("blocked_accounts".equals(key, ignoreCase = true)) {
				startActivity(Intent(requireActivity(), MelraRelActivity::class.java))
			} else if ("banned_accounts".equals(key, ignoreCase = true)) {
				// The same screen opens as for blocked accounts, but with the banned mode extra.
				val intent = Intent(requireActivity(), MelraRelActivity::class.java)
				intent.putExtra(MelraRelViewModel.MODE_KEY, MelraRelViewModel.BANNED_MODE)
				startActivity(intent)
			} else {
				completed = false
			}
			return completed
		}
	}
}

/*
 * Hosts the app's settings list in an activity and decides what a tap on each entry does.
 * SettingsActivity supplies a PreferencesFragment built from the settings XML, and the fragment's
 * model is an AppSettingsScreen view model. A tap opens another screen, opens the store, or
 * finishes this activity with a result code for its caller. Sub-screens started for a result can
 * also close settings by passing their result up through onActivityResult. The sound entry is
 * bound to a SoundPreference, and the slider value it reports on release is written back into the
 * model's counter.
 */
package yo.host.ui.options

import android.content.Intent
import android.media.AudioManager
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference

import app.activity.BaseHostActivity
import app.model2.Counter
import app.model2.Element
import app.settings.SettingsFragment
import app.settings.debug.AppSettingsScreen
import app.settings.debug.SettingsMenuBase
import app.startup.Host

import app.core.DebugFlags

import store.StoreNavigator

import subscription.SubscriptionSettings

import yo.app.R
import yo.host.ui.alarm.AlarmListActivity
import yo.wallpaper.WallpaperSettingsActivityForApp

class SettingsActivity : BaseHostActivity(Host.startupGate, android.R.id.content) {


    companion object {

        private val isDebug = DebugFlags.isDebug
    }

    /**
     * Points the hardware volume keys at the music stream while this screen is in front, so
     * pressing them changes music volume here.
     */
    override fun initHostContent(savedInstanceState: Bundle?) {
        volumeControlStream = AudioManager.STREAM_MUSIC
    }

    override fun createFragment(savedInstanceState: Bundle?): Fragment {
        val result = PreferencesFragment()
        return result
    }

    
    class PreferencesFragment : SettingsFragment(R.xml.settings)  {

        /**
         * ViewModelProvider scoped to this fragment returns the same AppSettingsScreen across
         * configuration changes. Because the lambda captures this fragment, the callback is set
         * again on each creation so it reaches the live fragment and not a destroyed one.
         */
        override fun createModel(): SettingsMenuBase {
            val result = ViewModelProvider(this).get(AppSettingsScreen::class.java)
            result.callback = { openSubscriptionScreen() }
            return result
        }

        /**
         * Only the Counter with id "sound" gets special binding. The cast assumes the settings XML
         * declares that entry as a SoundPreference, and it throws ClassCastException otherwise.
         * The counter value is read as any Number and truncated, so 42.0 becomes 42.
         */
        override fun bindPreference(pref: Preference, item: Element) {
            if (item is Counter && item.id == "sound") {
                pref as SoundPreference
                pref.setSavedProgress((item.counter.value as Number).toInt())
                pref.setOnPreferenceChangeListener { preference, o -> applySoundVolume(item, preference, o) }
            }
        }

        /**
         * Keys are matched in two groups. A matched key returns true to mark the click handled,
         * and a key found in neither group falls through to false.
         */
        override fun onPreferenceClick(preference: Preference): Boolean {
            val key = preference.key
            val activity = requireActivity()

            when (key) {

                "subscription" -> {
                    // Both subscription keys open the same store intent with argument 0.
                    startActivity(StoreNavigator.storeIntent(activity, 0))
                    return true
                }
                "subscription_for_people" -> {
                    startActivity(StoreNavigator.storeIntent(activity, 0))
                    return true
                }
                "get_full_version" -> {
                    // Finishing with result 1 hands the choice back to whatever started this
                    // activity; "download_new_version" and "rate" do the same with 9 and 10.
                    activity.setResult(1)
                    activity.finish()
                    return true
                }
                "download_new_version" -> {
                    activity.setResult(9)
                    activity.finish()
                    return true
                }
                "subscription_settings" -> {
                    startActivity(SubscriptionSettings.createIntent(activity))
                    return true
                }
            }

            when (key) {
                "weather" -> {
                    // Request code 4 is matched in onActivityResult. FLAG_ACTIVITY_CLEAR_TOP
                    // brings back an existing instance of the target in the task and drops the
                    // activities above it, rather than stacking a second copy.
                    val intent = Intent(activity, WeatherSettingsActivity::class.java)
                    intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivityForResult(intent, 4)
                    return true
                }

                "alarm_clock" -> {
                    AlarmListActivity.launch(activity)
                    return true
                }

                "widgets" -> {
                    val intent = Intent(activity, WidgetSettingsActivity::class.java)
                    startActivity(intent)
                    return true
                }

                "wallpaper" -> {
                    val intent = Intent(activity, WallpaperSettingsActivityForApp::class.java)
                    // Request code 3 below pairs with the wallpaper branch of onActivityResult.
                    intent.putExtra("inApp", true)
                    intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivityForResult(intent, 3)
                    return true
                }

                "units" -> {
                    val intent = Intent(activity, UnitsSettingsActivity::class.java)
                    intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    return true
                }

                "advanced" -> {
                    val intent = Intent(activity, AdvancedActivity::class.java)
                    intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    //see onActivityResult() for "advanced" key
                    startActivityForResult(intent, 1)
                    return true
                }

                "notification" -> {
                    val intent = Intent(activity, NotificationSettingsActivity::class.java)
                    intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    return true
                }

                "about" -> {
                    val intent = Intent(activity, AboutActivity::class.java)
                    intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    return true
                }

                "rate" -> {
                    activity.setResult(10)
                    activity.finish()
                    return true
                }

                "debug" -> {
                    val intent = Intent(activity, DebugSettingsActivity::class.java)
                    intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    return true
                }
            }



            return false
        }


        /**
         * Every result is dropped until the host activity's isAsyncReady() is true, so a result
         * delivered earlier is not acted on later.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // Passes selected results of the sub-screens on to the caller and closes the settings
            if (!(requireActivity() as BaseHostActivity).isAsyncReady()) return
            // Request 1 forwards 5 or 8 unchanged, request 3 forwards 7, and request 4 turns 1
            // into 11. For example, the weather screen returning 1 makes settings finish with 11.
            // Any other pair leaves settings open.
            when (requestCode) {
                1 -> {
                    if (resultCode == 5 || resultCode == 8) {
                        requireActivity().setResult(resultCode)
                        requireActivity().finish()
                    }
                }

                3 -> {
                    if (resultCode == 7) {
                        requireActivity().setResult(resultCode)
                        requireActivity().finish()
                    }
                }

                4 -> {
                    if (resultCode == 1) {
                        requireActivity().setResult(11)
                        requireActivity().finish()
                    }
                }
            }
        }

        companion object {
            /**
             * Stores the new value in the counter and returns true so the preference accepts the
             * change. The Int cast holds because SoundPreference reports its Int slider progress
             * when the drag is released.
             */
            private fun applySoundVolume(item: Element, preference: Preference, o: Any?): Boolean {
                val counter = item as Counter
                counter.counter.value = o as Int
                return true
            }


        }

        /**
         * Used as the model's callback; opens the store with arguments 0 and -1.
         */
        private fun openSubscriptionScreen() {
            val activity = requireActivity()
            StoreNavigator.openStore(activity, 0, -1)
        }
    }
}

/*
 * Hosts the daydream settings preference screen in the activity's content view and passes
 * volume-key presses to it. The fragment builds its preferences from the dream_settings XML,
 * localizes titles through Strings, and removes the set-as-daydream entry unless the launching
 * intent carries a true inApp extra. Values are loaded from JsonErrorMapper in onStart and written
 * back in onPause, ending with YoModel.options.apply(). The sound volume is stored as a 0–1 float
 * but shown as 0–100 progress. Left and right D-pad keys move that progress by five, and clicking
 * set-as-daydream finishes the activity with result code 6.
 */
package yo.daydream;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import app.activity.BaseHostActivity;
import options.JsonErrorMapper;
import app.settings.BasePreferenceFragment;
import app.startup.Host;

import i18n.Strings;

import yo.app.R;
import yo.host.ui.options.SoundPreference;
import yo.lib.mp.model.YoModel;

public class DreamSettingsActivity extends BaseHostActivity {
	public DreamSettingsActivity() {
        super(Host.startupGate, android.R.id.content);
    }

    @Override
    protected void initHostContent(Bundle savedInstanceState) {
		// Hardware volume keys change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new SettingsFragment();
    }

	/**
	 * Each key goes to the fragment first and then to super, so default key handling still runs;
	 * the cast relies on createFragment supplying a SettingsFragment.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment fragment = getCurrentFragment();
        if(fragment == null) {
            return super.onKeyDown(keyCode, event);
        }
		SettingsFragment f = (SettingsFragment) fragment;
		f.adjustVolumeByKey(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}

	public static class SettingsFragment extends BasePreferenceFragment {
		private boolean launchedInApp = false;
		private void saveSettings () {
            SwitchPreferenceCompat fullScreenP = findPreference("full_screen");
			if (fullScreenP != null) {
                JsonErrorMapper.setFullScreen(fullScreenP.isChecked());
			}
            SwitchPreferenceCompat nightModeP = findPreference("night_mode");
			if (nightModeP != null) {
                JsonErrorMapper.setNightMode(nightModeP.isChecked());
			}
			SoundPreference soundP = (SoundPreference) findPreference("sound");
			// The float cast happens before the division, so progress 75 becomes volume 0.75
			// rather than 0; the preview is stopped so it does not keep playing after leaving.
			JsonErrorMapper.sound.setVolume((float) soundP.getCurrentProgress()/100);
			soundP.stopSoundPreview();
            // Applied once, after all the setters above, so the changes are committed together.
            YoModel.options.apply();
		}

		private void loadSettings () {
			PreferenceScreen root = (PreferenceScreen)findPreference("root");
			SoundPreference soundP = (SoundPreference) findPreference("sound");
			// Volume is scaled to progress and truncated, so 0.333 becomes 33.
			soundP.setSavedProgress((int) (JsonErrorMapper.sound.getVolume() * 100));
            SwitchPreferenceCompat fullScreenP = findPreference("full_screen");
            if (fullScreenP != null) {
                fullScreenP.setChecked(JsonErrorMapper.isFullScreen());
            }
            SwitchPreferenceCompat nightModeP = findPreference("night_mode");
            if (nightModeP != null) {
                nightModeP.setChecked(JsonErrorMapper.isNightMode());
            }
		}

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        }

        @Override
        protected void createPreferences(Bundle savedInstanceState) {
            addPreferencesFromResource(R.xml.dream_settings);
            // Without the extra, this defaults to false and the set-as-daydream entry is removed
            // below.
            launchedInApp = getActivity().getIntent().getBooleanExtra("inApp", false);
            PreferenceScreen root = (PreferenceScreen)findPreference("root");
            Preference setAsDaydreamP = findPreference("set_as_daydream");
            setAsDaydreamP.setTitle(Strings.get("Set As Daydream"));
            if (!launchedInApp) {
                root.removePreference(setAsDaydreamP);
            }
            Preference soundP = findPreference("sound");
            if (soundP != null) {
                soundP.setTitle(Strings.get("Sound"));
            }
            findPreference("full_screen").setTitle(Strings.get("Full Screen"));
            Preference nightModeP = findPreference("night_mode");
            nightModeP.setTitle(Strings.get("Night mode"));
            nightModeP.setSummary(Strings.get("Very dim display (for dark rooms)"));
        }

        /**
         * Left subtracts 5 and right adds 5; other keys leave the progress alone. For example, 40
         * plus a right press gives 45.
         */
        public void adjustVolumeByKey(int keyCode, KeyEvent event) {
			SoundPreference soundP = (SoundPreference) findPreference("sound");
			int delta = 0;
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				delta = -5;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				delta = 5;
				break;
			default:
				break;
			}
			if (delta != 0) {
				soundP.setProgress(soundP.getCurrentProgress() + delta);
			}
		}

        /**
         * The key match ignores case, and true is returned for every preference.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if ("set_as_daydream".equalsIgnoreCase(preference.getKey())) {
                // Result code 6 is set before finish so the caller receives it.
                getActivity().setResult(6);
                getActivity().finish();
            }
            return true;
        }

        /**
         * Settings are saved before super.onPause runs.
         */
        @Override
		public void onPause () {
			saveSettings();
			super.onPause();
		}

		@Override
		public void onResume() {
			super.onResume();
			PreferenceScreen root = (PreferenceScreen)findPreference("root");
			Preference setAsDaydreamP = findPreference("set_as_daydream");
			// This null check is needed because createPreferences removes the entry when the
			// screen was not launched in-app.
			if (setAsDaydreamP != null) {
                setAsDaydreamP.setOnPreferenceClickListener(this);
			}

		}

		@Override
		public void onStart() {
			super.onStart();
			getActivity().setTitle(Strings.get("Daydream"));
			// Reloading on each start shows the stored values again after the screen returns to
			// view.
			loadSettings();
		}
	}

}

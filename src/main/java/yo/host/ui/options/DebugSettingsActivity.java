/*
 * Shows the debug settings screen by giving BaseHostActivity a DebugSettingsFragment, which builds
 * its preferences from R.xml.debug_settings and takes a DebugSettingsScreen as its model.
 */
package yo.host.ui.options;

import app.activity.BaseHostActivity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.settings.SettingsFragment;
import app.settings.debug.DebugSettingsScreen;
import app.settings.debug.SettingsMenuBase;
import app.startup.Host;

import yo.app.R;

public final class DebugSettingsActivity extends BaseHostActivity {
    public DebugSettingsActivity() {
        // Host.startupGate and android.R.id.content go to the base class, so the fragment from
        // createFragment fills the window's content view.
        super(Host.startupGate, android.R.id.content);
    }

    @Override
    protected void initHostContent(Bundle bundle) {
    }

    @Override
    protected Fragment createFragment(Bundle bundle) {
        return new DebugSettingsFragment();
    }

    public static final class DebugSettingsFragment extends SettingsFragment {
        public DebugSettingsFragment() {
            super(R.xml.debug_settings);
        }

        @Override
        public SettingsMenuBase createModel() {
            // The model is fetched through a ViewModelProvider of this fragment, so each fragment gets its own
            // DebugSettingsScreen instance.
            return (SettingsMenuBase) new ViewModelProvider(this).get(DebugSettingsScreen.class);
        }
    }
}

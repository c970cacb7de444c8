/*
 * Shows the units settings screen by giving BaseHostActivity a UnitsSettingsFragment, which builds
 * its preferences from R.xml.units_settings and takes a UnitsSettingsScreen as its model.
 */
package yo.host.ui.options;

import app.activity.BaseHostActivity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.settings.SettingsFragment;
import app.settings.debug.SettingsMenuBase;
import settingsmenu.UnitsSettingsScreen;
import app.startup.Host;

import yo.app.R;

public final class UnitsSettingsActivity extends BaseHostActivity {
    public UnitsSettingsActivity() {
        // Host.startupGate and android.R.id.content go to the base class, so the fragment from
        // createFragment fills the window's content view.
        super(Host.startupGate, android.R.id.content);
    }

    @Override
    protected void initHostContent(Bundle bundle) {
    }

    @Override
    protected Fragment createFragment(Bundle bundle) {
        return new UnitsSettingsFragment();
    }

    public static final class UnitsSettingsFragment extends SettingsFragment {
        public UnitsSettingsFragment() {
            super(R.xml.units_settings);
        }

        @Override
        public SettingsMenuBase createModel() {
            // The model is fetched through a ViewModelProvider of this fragment, so each fragment gets its own
            // UnitsSettingsScreen instance.
            return (SettingsMenuBase) new ViewModelProvider(this).get(UnitsSettingsScreen.class);
        }
    }
}

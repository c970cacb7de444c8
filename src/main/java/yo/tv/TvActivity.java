/*
 * The TV entry activity. It hosts one root fragment in R.id.tv_root_fragment, created as a
 * NavigationHost, and forwards back presses and new intents to that fragment. The constructor
 * switches Trace into TV mode before any lifecycle callback runs. A back press reaches the default
 * activity handling only when the root fragment, whether a NavigationHost or a MainFragment,
 * returns false from handleBackPressed.
 */
package yo.tv;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.activity.BaseFragmentActivity;
import app.debug.MainFragment;
import app.startup.Host;

import v4.Logger;
import v4.Trace;

import yo.app.R;

public class TvActivity extends BaseFragmentActivity {
    /**
     * Tracks the resumed state: true from construction and after onPause, false after onResume.
     */
    Boolean paused = true;

    public TvActivity() {
        super(Host.startupGate, R.id.tv_root_fragment);
        Logger.log("TvActivity()");
        Trace.setTv(true);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        if (fragment instanceof NavigationHost) {
            NavigationHost navigationFragment = (NavigationHost) fragment;
            if (navigationFragment != null) {
                // A true result means the fragment consumed the press, so the activity must not
                // also run its default back handling.
                boolean error = navigationFragment.handleBackPressed();
                if (error) {
                    return;
                }
            }
        }
        // Checked independently of the NavigationHost branch; a MainFragment in the root slot gets
        // the same chance to consume the press.
        if (fragment instanceof MainFragment) {
            boolean error = ((MainFragment) fragment).handleBackPressed();
            if (error) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        if (fragment instanceof NavigationHost) {
            NavigationHost navigationFragment = (NavigationHost) fragment;
            if (navigationFragment == null) return;
            // Intents arriving while the activity already exists go to the navigation fragment;
            // any other fragment type in the root slot ignores them.
            navigationFragment.handleNewIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.tv_activity);
        Logger.logFormat("TvActivity", "doCreate: %s", getIntent());
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        // Always a new NavigationHost; onBackPressed and onNewIntent look for this type in
        // R.id.tv_root_fragment.
        return new NavigationHost();
    }

}

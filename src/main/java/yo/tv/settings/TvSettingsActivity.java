/*
 * TV settings screen that shows OptionsFragment as the root guided step in the content container,
 * behind Host.startupGate. Back presses get the default handling, except when the current guided
 * step is a TvGuidedStepFragment that reports a settings button; then the press is consumed and
 * nothing happens.
 */
package yo.tv.settings;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import androidx.leanback.app.GuidedStepSupportFragment;

import app.core.Log2;

import app.settings2.TvGuidedStepFragment;
import app.settings2.OptionsFragment;

import app.activity.BaseFragmentActivity;

import app.startup.Host;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TvSettingsActivity extends BaseFragmentActivity {
    public TvSettingsActivity() {
        super(Host.startupGate, android.R.id.content);
    }

    @Override
    public void onBackPressed() {
        GuidedStepSupportFragment fragment = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(getSupportFragmentManager());
        // With no guided step showing there is nothing to check, so back goes straight to the
        // default handling.
        if (fragment == null) {
            super.onBackPressed();
            return;
        }

        if (fragment instanceof TvGuidedStepFragment) {
            TvGuidedStepFragment tvFragment = (TvGuidedStepFragment) fragment;

            if (tvFragment.hasSettingsButton()) {
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        // An activity recreated from saved state is logged and finished instead of being restored.
        if (savedInstanceState != null) {
            Log2.log(getActivityTag(), "doCreate: restoring activity is NOT supported now");
            finish();
        }

        GuidedStepSupportFragment.addAsRoot(this, new OptionsFragment(), android.R.id.content);
    }

}

/*
 * Hosts a StationsMapFragment in the fragment container, with asynchronous model access. The
 * fragment gets the launching intent's extras as its arguments, and the action bar, when there is
 * one, shows the up button.
 */
package yo.weather.ui.mp.map;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import app.ui2.IntPair;
import app.ui2.Layouts;

import app.activity.BaseHostActivity;

import app.stations.ui.StationsMapFragment;

import yo.lib.mp.model.YoModel;

public final class StationsMapActivity extends BaseHostActivity {
    public StationsMapActivity() {
        super(YoModel.buildAsyncAccess(), IntPair.fragmentContainer);
    }

    @Override
    protected void initHostContent(Bundle bundle) {
        setContentView(Layouts.stationsMapActivity);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme provides no action bar.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected StationsMapFragment createFragment(Bundle bundle) {
        StationsMapFragment fragment = new StationsMapFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}

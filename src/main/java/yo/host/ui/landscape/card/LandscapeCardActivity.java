/*
 * Shows a LandscapeCardFragment in its own activity: the base host activity gets Host's startup
 * gate and the fragment container id, initHostContent sets the landscape card layout, and
 * createFragment passes the launching intent's extras on as the fragment's arguments.
 */
package yo.host.ui.landscape.card;

import android.os.Bundle;

import app.landscape.card.LandscapeCardFragment;

import app.startup.Host;

import app.activity.BaseHostActivity;

import app.thumbnail2.LayoutIds;

import yo.app.R;

public final class LandscapeCardActivity extends BaseHostActivity {

    public LandscapeCardActivity() {
        super(Host.startupGate, R.id.fragment_container);
    }

    @Override
    protected void initHostContent(Bundle bundle) {
        setContentView(LayoutIds.landscapeCardActivity);
    }

    @Override
    protected LandscapeCardFragment createFragment(Bundle bundle) {
        LandscapeCardFragment fragment = new LandscapeCardFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}

/*
 * Same landscape card host as the plain card activity, but built with the async model access from
 * YoModel and IntPair's container id; it sets the same layout and hands the intent's extras to a
 * new LandscapeCardFragment as its arguments.
 */
package yo.host.ui.landscape.card;

import android.os.Bundle;

import app.landscape.card.LandscapeCardFragment;

import app.ui2.IntPair;

import app.activity.BaseHostActivity;

import app.thumbnail2.LayoutIds;

import yo.lib.mp.model.YoModel;

public final class LandscapeCardDialogActivity extends BaseHostActivity {
    public LandscapeCardDialogActivity() {
        super(YoModel.buildAsyncAccess(), IntPair.fragmentContainer);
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

/*
 * Shows a radio list of eleven volume levels, 0% to 100% in steps of 10, and saves the tapped
 * level straight to SoundOptions. Each action's id is its step index, and the click handler
 * divides that id by 10 to get the volume fraction.
 */
package app.settings2;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import i18n.Strings;

import yo.app.R;
import yo.lib.mp.model.options.SoundOptions;

@SuppressLint("NewApi")
public class SoundFragment extends TvGuidedStepFragment {
    @Override
    public boolean hasSettingsButton() {
        return false;
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        int volume2 = (int)action.getId();
        // Id 7 becomes a volume of 0.7. The value is saved immediately, not on stop.
        SoundOptions.INSTANCE.setVolume((float)volume2 / 10f);
        super.onGuidedActionClicked(action);
    }

    @Override
    public void addOptionActions(List<GuidedAction> actions, Bundle bundle) {
        float volume = SoundOptions.INSTANCE.getVolume() * 100f;
        for (int i = 0; i < 11; ++i) {
            float f = i * 10;
            String title = (int)Math.floor(f) + "%";
            GuidedAction option = new GuidedAction.Builder().id(i).title(title).checkSetId(1).build();
            // An option is checked when the stored volume is less than 10 points away from it. A
            // stored volume of 0.7 checks only 70%, since 60 and 80 are exactly 10 away. A stored
            // volume of 0.55 (55) checks both 50% and 60%.
            if (Math.abs(volume - f) < 10f) {
                option.setChecked(true);
            }
            actions.add(option);
        }
    }

    @Override
    public GuidanceStylist.Guidance createGuidanceInfo(Bundle savedInstanceState) {
        String titleText = Strings.localize("Sound");
        return new GuidanceStylist.Guidance(titleText, null, null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_volume_up_white_48dp));
    }
}

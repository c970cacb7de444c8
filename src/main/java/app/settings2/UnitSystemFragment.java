/*
 * Offers the five predefined unit systems as a radio list and applies the chosen one when the step
 * stops. Each action's id is its index in UNIT_SYSTEMS. A click records that system's id in
 * unitSystem, and onStop passes unitSystem to UnitSystems.setCurrent.
 */
package app.settings2;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import app.units.UnitSystem;
import app.units.UnitSystems;

import java.util.Arrays;
import java.util.List;

import app.image.Checks;

import i18n.Strings;

import yo.app.R;

@SuppressLint("NewApi")
public class UnitSystemFragment extends TvGuidedStepFragment {
    private static final String[] UNIT_SYSTEMS = new String[]{"us", "metric", "uk", "finland", "russia"};
    private String unitSystem;

    public UnitSystemFragment() {
    }

    @Override
    public boolean hasSettingsButton() {
        return false;
    }

    /**
     * Runs on every stop, even without a click. onStart fills unitSystem with the current id, so
     * leaving without a choice sets the same system again. That includes "custom", which is not in
     * the list.
     */
    private void saveUnitSystem() {
        UnitSystems.setCurrent(this.unitSystem);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        int index = (int)action.getId();
        this.unitSystem = UnitSystemFragment.UNIT_SYSTEMS[index];
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onStart() {
        super.onStart();
        String unitSystemId = UnitSystems.getCurrent().getId();
        // A current system outside the list, such as "custom", gives -1, so the first option is
        // checked while unitSystem keeps the real id.
        int i = Arrays.asList(UnitSystemFragment.UNIT_SYSTEMS).indexOf(unitSystemId);
        int position = i;
        if (i == -1) {
            position = 0;
        }

        this.getActions().get(position).setChecked(true);
        this.unitSystem = unitSystemId;
    }

    @Override
    public void onStop() {
        super.onStop();
        this.saveUnitSystem();
    }

    @Override
    public void addOptionActions(List<GuidedAction> actions, Bundle bundle) {
        this.unitSystem = UnitSystems.getCurrent().getId();
        for (int i = 0; i < UNIT_SYSTEMS.length; ++i) {
            String systemId = UNIT_SYSTEMS[i];
            UnitSystem system = UnitSystems.findById(systemId);
            String titleText = system.getName();
            GuidedAction systemOption = new GuidedAction.Builder(getActivity()).id(i).title(Strings.localize(titleText)).checkSetId(1).build();
            if (Checks.equal(systemId, this.unitSystem)) {
                systemOption.setChecked(true);
            }
            actions.add(systemOption);
        }
    }

    @Override
    public GuidanceStylist.Guidance createGuidanceInfo(Bundle savedInstanceState) {
        String titleText = Strings.localize("Unit system:");
        // Cuts everything from the last colon: "Unit system:" becomes "Unit system", which is then
        // trimmed and localized again.
        int pos = titleText.lastIndexOf(":");
        if (pos != -1) {
            titleText = titleText.substring(0, pos);
        }

        titleText = titleText.trim();
        return new GuidanceStylist.Guidance(Strings.localize(titleText), null, null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
    }
}

/*
 * Lets the user pick one unit for a single aspect, whose id is passed in the arguments under
 * aspectArgumentKey. For pressureLevel the options are the fixed pair "sea" and "location"; for
 * any other aspect they are the keys of AspectUnitIndex's map for it. A click only records the
 * choice. onStop writes it into the "custom" unit system and makes that system current.
 */
package app.settings2;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import app.units.AspectLabels;
import app.units.AspectUnitIndex;
import app.units.UnitPostfixes;
import app.units.UnitSystem;
import app.units.UnitSystems;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.image.Checks;

import i18n.Strings;

import yo.app.R;

public class UnitOptionFragment extends TvGuidedStepFragment {

    public static String aspectArgumentKey = "aspectId";
    private static final String[] unitSystems = new String[]{"us", "metric", "uk", "finland", "russia"};

    private String aspect;
    /**
     * Guards saveChanges, so opening and leaving the step without a click does not switch the app
     * to the custom system.
     */
    private boolean changed = false;
    private String[] levels;
    private String selectedValue;

    @Override
    public boolean hasSettingsButton() {
        return false;
    }

    /**
     * pressureLevel is stored through setPressureLevel, and every other aspect through putUnit
     * under its aspect id. Validation is then scheduled and "custom" becomes the current system.
     */
    private void saveChanges() {
        if (!this.changed) return;
        UnitSystem custom = UnitSystems.findById("custom");
        if (Checks.equal(this.aspect, "pressureLevel")) {
            custom.setPressureLevel(this.selectedValue);
        }
        else {
            custom.putUnit(this.aspect, this.selectedValue);
        }

        custom.scheduleValidation();
        UnitSystems.setCurrent("custom");
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        int index = (int)action.getId();
        // The action id is the option's position in levels, as assigned in addOptionActions.
        this.selectedValue = this.levels[index];
        this.changed = true;
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resetting here means only a click made after the latest start causes a save on stop.
        this.changed = false;
        // Skips the check refresh when levels was never built or no actions exist, so the get()
        // below cannot fail on an empty list.
        if (this.levels == null || this.getActions().isEmpty()) {
            return;
        }
        UnitSystem unitSystem = UnitSystems.getCurrent();
        if (Checks.equal(this.aspect, "pressureLevel")) {
            this.selectedValue = unitSystem.getPressureLevel();
        }
        else {
            this.selectedValue = unitSystem.getUnit(this.aspect);
        }

        // When the current unit is not among levels, indexOf returns -1 and the first option is
        // checked instead.
        int optionIndex = Arrays.asList(this.levels).indexOf(this.selectedValue);
        if (optionIndex == -1) {
            optionIndex = 0;
        }
        this.getActions().get(optionIndex).setChecked(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        this.saveChanges();
    }

    @Override
    public void addOptionActions(List<GuidedAction> actions, Bundle bundle) {
        this.aspect = this.getArguments().getString(UnitOptionFragment.aspectArgumentKey);
        UnitSystem unitSystem = UnitSystems.getCurrent();
        if (Checks.equal(this.aspect, "pressureLevel")) {
            this.selectedValue = unitSystem.getPressureLevel();
            this.levels = new String[]{"sea", "location"};
        }
        else {
            this.selectedValue = unitSystem.getUnit(this.aspect);
            // The option order, and so each action's id, follows the iteration order of this map's
            // key set.
            Map units = AspectUnitIndex.getAspectUnits(this.aspect);
            this.levels = new String[units.size()];
            units.keySet().toArray(this.levels);
        }

        for (int i = 0; i < this.levels.length; ++i) {
            String level = this.levels[i];
            // Pressure-level options show "Sea level" or "Location level"; other units show their
            // postfix.
            String label = Checks.equal(aspect, "pressureLevel") ? Strings.localize("sea".equals(level) ? "Sea level" : "Location level") : UnitPostfixes.getPostfix(level);
            GuidedAction aspectOption = new GuidedAction.Builder(this.getActivity()).id(i).title(label).checkSetId(1).build();
            if (Checks.equal(level, this.selectedValue)) {
                aspectOption.setChecked(true);
            }
            actions.add(aspectOption);
        }
    }

    @Override
    public GuidanceStylist.Guidance createGuidanceInfo(Bundle savedInstanceState) {
        // Reads aspect, which addOptionActions sets from the arguments.
        String titleText = AspectLabels.getLabel(this.aspect);
        return new GuidanceStylist.Guidance(Strings.localize(titleText), null, this.getString(R.string.app_name), ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
    }
}

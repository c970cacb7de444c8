/*
 * Builds the Units submenu: one entry opens UnitSystemFragment, and one entry per aspect id in
 * AspectLabels.ASPECT_IDS opens UnitOptionFragment for that aspect, passed in a Bundle. onStart
 * rewrites every description from the current unit system, so choices made in those sub-steps show
 * on return. onStop schedules validation of the "custom" system and invalidates YoModel.options.
 */
package app.settings2;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import app.units.AspectLabels;
import app.units.UnitPostfixes;
import app.units.UnitSystem;
import app.units.UnitSystems;

import java.util.List;

import app.image.Checks;

import app.core.DebugFlags;

import i18n.Strings;

import yo.app.R;
import yo.lib.mp.model.YoModel;

@SuppressLint("NewApi")
public class UnitsFragment extends TvGuidedStepFragment {
    /**
     * Aspect i in ASPECT_IDS gets actionIds[i] as its id, and the click switch maps ids 2 to 7
     * back to aspect strings. ASPECT_IDS must therefore list those aspects in the same order, and
     * it cannot have more than six entries.
     */
    private static final int[] actionIds = new int[]{2, 3, 4, 5, 6, 7};
    private GuidedAction unitSystemAction;
    private boolean navigating = false;

    public UnitsFragment() {
    }

    @Override
    public boolean hasSettingsButton() {
        return false;
    }

    private void openUnitSystemSettings() {
        GuidedStepSupportFragment.add(this.getParentFragmentManager(), new UnitSystemFragment());
    }

    private void openUnitOption(String aspect) {
        DebugFlags flags = DebugFlags.INSTANCE;
        this.navigating = true;

        Bundle bundle = new Bundle();
        bundle.putString(UnitOptionFragment.aspectArgumentKey, aspect);
        UnitOptionFragment fragment = new UnitOptionFragment();
        fragment.setArguments(bundle);
        GuidedStepSupportFragment.add(getParentFragmentManager(), fragment);
    }

    private void saveCustomSettings() {
        UnitSystems.findById("custom").scheduleValidation();
        YoModel.options.invalidate();
    }

    /**
     * Uses the same description rule as addOptionActions, and relies on the action order built
     * there.
     */
    private void refreshUnitLabels(UnitSystem us) {
        List<GuidedAction> actions = this.getActions();

        for (int i = 0; i < AspectLabels.ASPECT_IDS.length; ++i) {
            String aspectId = AspectLabels.ASPECT_IDS[i];
            // the first action is the unit system, aspect actions follow it
            GuidedAction action = actions.get(i + 1);
            // pressureLevel shows "Sea level" when the system's level is "sea" and "Location
            // level" otherwise; every other aspect shows the localized postfix of its unit.
            String optionText = Checks.equal(aspectId, "pressureLevel") ? Strings.localize(Checks.equal(us.getPressureLevel(), "sea") ? "Sea level" : "Location level") : Strings.localize(UnitPostfixes.getPostfixOrNull(us.getUnit(aspectId)));
            action.setDescription(optionText);
        }
    }

    private String getUnitSystemText() {
        return UnitSystems.describeUnits();
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        int id = (int)action.getId();
        switch (id) {
        case 1:
            openUnitSystemSettings();
            break;
        case 2:
            openUnitOption("temperature");
            break;
        case 3:
            openUnitOption("wind_speed");
            break;
        case 4:
            openUnitOption("pressure");
            break;
        case 5:
            openUnitOption("pressureLevel");
            break;
        case 6:
            openUnitOption("distance");
            break;
        case 7:
            openUnitOption("rain_rate");
            break;
        }
        // Runs for every id, including the ones that opened a sub-step.
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onStart() {
        super.onStart();
        // unitSystemAction is used without a null check, so the refresh runs only on TV-compatible
        // devices, where addOptionActions has built it.
        if (!isTvCompatible()) return;
        String unitSystemText = getUnitSystemText();
        this.unitSystemAction.setDescription(unitSystemText);
        UnitSystem us = UnitSystems.getCurrent();
        this.refreshUnitLabels(us);
    }

    @Override
    public void onStop() {
        // On devices that are not TV-compatible, saving is skipped and only the superclass stop
        // runs.
        boolean isTvCompatible = isTvCompatible();
        if (!isTvCompatible) {
            super.onStop();
            return;
        }
        this.saveCustomSettings();

        super.onStop();
    }

    @Override
    public void addOptionActions(List<GuidedAction> actions, Bundle bundle) {
        // Strips the trailing colon the same way UnitSystemFragment does, so this entry's title
        // matches that step's title.
        String titleText = Strings.localize("Unit system:");
        int pos = titleText.lastIndexOf(":");
        if (pos != -1) {
            titleText = titleText.substring(0, pos);
        }

        titleText = titleText.trim();
        String unitsText = this.getUnitSystemText();
        GuidedAction unitSystemAction = new GuidedAction.Builder(getActivity()).id(1L).title(Strings.localize(titleText)).description(unitsText).build();
        this.unitSystemAction = unitSystemAction;
        actions.add(this.unitSystemAction);
        UnitSystem us = UnitSystems.getCurrent();

        for (int i = 0; i < AspectLabels.ASPECT_IDS.length; ++i) {
            int actionId = actionIds[i];
            String aspectLabel = AspectLabels.ASPECT_LABELS[i];
            String aspectId = AspectLabels.ASPECT_IDS[i];
            String optionText = Checks.equal(aspectId, "pressureLevel") ? Strings.localize(Checks.equal(us.getPressureLevel(), "sea") ? "Sea level" : "Location level") : Strings.localize(UnitPostfixes.getPostfixOrNull(us.getUnit(aspectId)));
            // Passes the aspect's id from actionIds, not its list position.
            GuidedAction unitAction = new GuidedAction.Builder(getActivity()).id(actionId).title(Strings.localize(aspectLabel)).description(optionText).build();
            actions.add(unitAction);
        }
    }

    @Override
    public GuidanceStylist.Guidance createGuidanceInfo(Bundle savedInstanceState) {
        String titleText = Strings.localize("Units");
        return new GuidanceStylist.Guidance(titleText, null, this.getString(R.string.app_name), ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
    }
}

/*
 * Builds the top-level TV options menu and routes each choice to a sub-step. addOptionActions
 * creates the guided actions and gives each one an id, and onGuidedActionClicked switches on that
 * id: most entries push a sub-step fragment onto the parent fragment manager, and some finish the
 * activity with a result code. Some entries are conditional: Daydream appears when YoModel reports
 * it as available, Water when the selected location's landscape defines water, and the internal
 * test entry only in internal test builds. onStart rewrites the units, weather and sound
 * descriptions from current model state, so values changed in a sub-step show when the user
 * returns.
 */
package app.settings2;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import app.flags.AppBuildInfo;

import app.units.UnitSystems;

import app.android.DeviceUtils;

import java.util.List;

import app.core.DebugFlags;
import app.core.Log2;
import i18n.Strings;
import v4.Logger;

import yo.app.R;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.SoundOptions;
import yo.lib.mp.model.weather.WeatherManager;

@SuppressLint("NewApi")
public class OptionsFragment extends TvGuidedStepFragment {
    /**
     * Only unitsAction, weatherAction and soundAction have their descriptions rewritten later, in
     * onStart; the Water and screensaver On/Off texts are fixed when the list is built.
     */
    private GuidedAction unitsAction;
    private GuidedAction soundAction;
    private GuidedAction sendReportAction;
    private GuidedAction testAction;
    private GuidedAction daydreamAction;
    private GuidedAction screensaverAction;
    private GuidedAction weatherAction;
    private GuidedAction waterAction;
    private GuidedAction aboutAction;

    @Override
    public boolean hasSettingsButton() {
        return false;
    }

    private void openUnitsSettings() {
        GuidedStepSupportFragment.add(getParentFragmentManager(), new UnitsFragment());
    }

    private void openSoundSettings() {
        GuidedStepSupportFragment.add(getParentFragmentManager(), new SoundFragment());
    }

    private void openScreensaverSettings() {
        GuidedStepSupportFragment.add(getParentFragmentManager(), new KeepScreenOnTvFragment());
    }

    private void openWaterSettings() {
        GuidedStepSupportFragment.add(getParentFragmentManager(), new WaterPhotoTvFragment());
    }

    private void openWeatherSettings() {
        GuidedStepSupportFragment.add(getParentFragmentManager(), new WeatherFragment());
    }

    /**
     * Volume is stored as a fraction and shown as a truncated percentage, so 0.5 gives "50%" and
     * 0.999 gives "99%".
     */
    private String getVolumeText() {
        return (int)(SoundOptions.INSTANCE.getVolume() * 100f) + "%";
    }

    /**
     * Produces "current / forecast"; a provider id of null shows as the localized "Default",
     * through getProviderLabel.
     */
    private String getWeatherProviderText() {
        String current = WeatherManager.resolveProviderId("current");
        String forecast = WeatherManager.resolveProviderId("forecast");
        String currentLabel = WeatherFragment.getProviderLabel(current);
        String forecastLabel = WeatherFragment.getProviderLabel(forecast);
        return currentLabel + " / " + forecastLabel;
    }

    private String getUnitsText() {
        return UnitSystems.describeUnits();
    }

    private void openAbout() {
        GuidedStepSupportFragment.add(getParentFragmentManager(), new AboutFragment());
    }

    /**
     * Sets result code 12 before finishing; the toast is still created with the activity as its
     * context after finish() is called.
     */
    private void finishWithOk() {
        getActivity().setResult(12);
        getActivity().finish();
        Toast.makeText(getActivity(), Strings.localize("OK"), Toast.LENGTH_SHORT).show();
    }

    private void finishWithThanks() {
        getActivity().setResult(5);
        getActivity().finish();
        Toast.makeText(getActivity(), Strings.localize("Thank you!"), Toast.LENGTH_SHORT).show();
    }

    private void doNothing() {
    }

    private void logLocations() {
        Logger.log("onLocations()");
    }

    /**
     * Opens the system Daydream settings screen by its explicit package and class name. A missing
     * activity only shows an "Error" toast. Any other exception is logged with its stack trace and
     * opens DaydreamGuidanceFragment instead.
     */
    private void launchDaydream() {
        try {
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.setClassName("com.android.tv.settings", "com.android.tv.settings.device.display.daydream.DaydreamActivity");
            getActivity().startActivity(intent);
            DeviceUtils.isIntentResolvable(getActivity(), intent);
        }
        catch (ActivityNotFoundException e) {
            DebugFlags.warn("TV Daydream activity not found");
            Toast.makeText(getActivity(), Strings.localize("Error"), Toast.LENGTH_SHORT).show();
        }
        catch (Exception e) {
            DebugFlags.error("TV Daydream activity crashed", e + ", trace...\n" + Log2.getStackTrace(e));
            GuidedStepSupportFragment.add(getParentFragmentManager(), new DaydreamGuidanceFragment());
        }
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // The ids are those given in addOptionActions. An id with no case does nothing here, and
        // every click still reaches the superclass handler.
        int id = (int)action.getId();
        switch (id) {
        case 1:
            launchDaydream();
            break;
        case 2:
            this.openUnitsSettings();
            break;
        case 3:
            this.openSoundSettings();
            break;
        case 4:
            this.logLocations();
            break;
        case 5:
            this.openWeatherSettings();
            break;
        case 6:
            this.doNothing();
            break;
        case 7:
            openAbout();
            break;
        case 8:
            this.finishWithThanks();
            break;
        case 9:
            this.openWaterSettings();
            break;
        case 10:
            this.openScreensaverSettings();
            break;
        case 11:
            this.finishWithOk();
            break;
        }
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onStart() {
        super.onStart();
        // unitsAction is dereferenced without a null check, so this refresh relies on
        // addOptionActions having built the list; when the device is not TV-compatible the refresh
        // is skipped.
        if (!isTvCompatible()) return;
        this.unitsAction.setDescription(this.getUnitsText());
        if (this.weatherAction != null) {
            this.weatherAction.setDescription(this.getWeatherProviderText());
        }
        if (this.soundAction != null) {
            this.soundAction.setDescription(this.getVolumeText());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void addOptionActions(List<GuidedAction> actions, Bundle bundle) {
        // When Daydream is available its entry is added first, with id 1, which dispatches to
        // launchDaydream.
        if (YoModel.isDaydreamAvailable()) {
            GuidedAction daydreamAction = new GuidedAction.Builder(getActivity()).id(1L).title(Strings.localize("Daydream")).description(Strings.localize("Set As Daydream")).build();
            this.daydreamAction = daydreamAction;
            actions.add(this.daydreamAction);
        }
        LocationManager locationManager = YoModel.INSTANCE.getLocationManager();
        // Maps the selected location to its landscape id; getOrNull can return null, which the
        // next check handles.
        String landscapeId = YoModel.INSTANCE.getLandscapeManager().resolveLandscapeIdForLocationId(locationManager.getSelectedId());
        LandscapeInfo info = LandscapeInfoCollection.getOrNull(landscapeId);
        // Water is offered only when the landscape info exists, has a manifest and its default
        // view defines water.
        if (info != null && info.hasManifest && info.getManifest().getDefaultView().getWater() != null) {
            String waterOptionText = GeneralOptions.INSTANCE.getToShowWaterInPhotoLandscapes() ? Strings.localize("On") : Strings.localize("Off");
            GuidedAction waterAction = new GuidedAction.Builder(getActivity()).id(9L).title(Strings.localize("Water")).description(waterOptionText).build();
            this.waterAction = waterAction;
            actions.add(waterAction);
        }
        String unitsText = getUnitsText();
        GuidedAction unitsAction = new GuidedAction.Builder(getActivity()).id(2L).title(Strings.localize("Units")).description(unitsText).build();
        this.unitsAction = unitsAction;
        actions.add(unitsAction);
        String weatherText = getWeatherProviderText();
        GuidedAction weatherAction = new GuidedAction.Builder(getActivity()).id(5L).title(Strings.localize("Weather")).description(weatherText).build();
        this.weatherAction = weatherAction;
        actions.add(weatherAction);

        String volumeText = getVolumeText();
        GuidedAction soundAction = new GuidedAction.Builder(getActivity()).id(3L).title(Strings.localize("Sound")).description(volumeText).build();
        this.soundAction = soundAction;
        actions.add(soundAction);
        boolean keepScreenOn = GeneralOptions.INSTANCE.getKeepTvScreenOn();
        String screensaverOptionText = keepScreenOn ? Strings.localize("On") : Strings.localize("Off");
        GuidedAction keepScreenbOnAction = new GuidedAction.Builder(this.getActivity()).id(10L).title(Strings.localize("Disable screensaver")).description(screensaverOptionText).build();
        this.screensaverAction = keepScreenbOnAction;
        actions.add(this.screensaverAction);
        GuidedAction aboutAction = new GuidedAction.Builder(this.getActivity()).id(7L).title(Strings.localize("About")).build();
        this.aboutAction = aboutAction;
        actions.add(this.aboutAction);
        GuidedAction sendReportAction = new GuidedAction.Builder(getActivity()).id(8L).title(Strings.localize("Send report")).build();
        this.sendReportAction = sendReportAction;
        actions.add(this.sendReportAction);
        // Added only in internal test builds; its id 11 dispatches to finishWithOk.
        if (AppBuildInfo.Flags.isInternalTestBuild()) {
            GuidedAction testAction = new GuidedAction.Builder(getActivity()).id(11L).title(Strings.localize("Internal test (WARNING: Do not press!)")).build();
            this.testAction = testAction;
            actions.add(this.testAction);
        }
    }

    @Override
    public GuidanceStylist.Guidance createGuidanceInfo(Bundle savedInstanceState) {
        // When localization returns the key unchanged, for example with no translation, the title
        // falls back to "Settings".
        String titleText = Strings.localize("Options");
        if (titleText.equals("Options")) {
            titleText = "Settings";
        }
        return new GuidanceStylist.Guidance(titleText, null, this.getString(R.string.app_name), ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
    }
}

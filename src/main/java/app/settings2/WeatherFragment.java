/*
 * Shows two entries, current weather and forecast, each showing its resolved provider and opening
 * a provider picker. Descriptions are filled in onStart and again whenever WeatherManager.onChange
 * fires while the step is started. The listener is added in onStart and removed in onStop, and
 * both happen only on TV-compatible devices, so they stay paired.
 */
package app.settings2;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import app.image.Checks;

import i18n.Strings;

import rs.lib.mp.event.ObjectEventListener;

import yo.app.R;
import yo.lib.mp.model.weather.WeatherManager;

import app.core.DebugFlags;

public class WeatherFragment extends TvGuidedStepFragment {

    /**
     * Keeping one listener instance in a field lets onStop remove the same object that onStart
     * added.
     */
    private final ObjectEventListener weatherListener = o -> this.onWeatherChanged(o);

    @Override
    public boolean hasSettingsButton() {
        return false;
    }

    /**
     * Action id 1 is labelled with the current-weather provider and id 2 with the forecast
     * provider; actions with any other id are skipped.
     */
    private void refreshProviders() {
        List<GuidedAction> actions = this.getActions();

        String providerId = "";
        for (int i = 0; i < actions.size(); ++i) {
            GuidedAction action = actions.get(i);
            if (action.getId() == 1L) {
                providerId = WeatherManager.resolveProviderId("current");
            }
            else if (action.getId() != 2L) {
                continue;
            }
            else {
                providerId = WeatherManager.resolveProviderId("forecast");
            }

            action.setDescription(getProviderLabel(providerId));
        }
    }

    /**
     * A null id is shown as the localized "Default". OptionsFragment also uses this label.
     */
    public static String getProviderLabel(String id) {
        return Checks.equal(id, null) ? Strings.localize("Default") : WeatherManager.getProviderName(id);
    }

    private void onWeatherChanged(Object event) {
        this.refreshProviders();
    }

    private void openCurrentWeather() {
        DebugFlags flags = DebugFlags.INSTANCE;

        GuidedStepSupportFragment.add(getParentFragmentManager(), new WeatherProviderFragment());
    }

    private void openForecast() {
        GuidedStepSupportFragment.add(getParentFragmentManager(), new ForecastProviderFragment());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        int id = (int)action.getId();
        switch (id) {
        case 1:
            openCurrentWeather();
            break;
        case 2:
            openForecast();
            break;
        // Only ids other than 1 and 2 reach the superclass handler; the two provider entries open
        // their picker without calling it.
        default:
            super.onGuidedActionClicked(action);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!isTvCompatible()) return;
        this.refreshProviders();
        WeatherManager.onChange.add(this.weatherListener);
    }

    @Override
    public void onStop() {
        boolean isTvCompatible = isTvCompatible();
        if (!isTvCompatible) {
            super.onStop();
            return;
        }
        if (isTvCompatible) {
            WeatherManager.onChange.remove(this.weatherListener);
        }

        super.onStop();
    }

    @Override
    public void addOptionActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        String currentWeather = Strings.localize("Current weather");
        // Starts with an empty description; refreshProviders fills it in onStart.
        GuidedAction currentWeatherAction = new GuidedAction.Builder(getActivity()).id(1L).title(currentWeather).description("").build();
        actions.add(currentWeatherAction);
        String forecastText = Strings.localize("Weather forecast");
        GuidedAction forecastAction = new GuidedAction.Builder(getActivity()).id(2L).title(forecastText).description("").build();
        actions.add(forecastAction);
    }

    @Override
    public GuidanceStylist.Guidance createGuidanceInfo(Bundle savedInstanceState) {
        String titleText = Strings.localize("Weather");
        return new GuidanceStylist.Guidance(titleText, null, this.getString(R.string.app_name), ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
    }
}

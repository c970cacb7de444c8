/*
 * TV guided-step screen for choosing the weather forecast provider of the selected location.
 * addOptionActions reloads the location and asks ForecastSettingsViewModel for entries, passing
 * whether the location is in the USA. It adds one single-choice row per entry, with the row id
 * equal to the list index. A click records the entry's id, turning "default" or empty into null.
 * onStop turns null back into "default", stores it only when it differs from the id read at build
 * time, and then applies the location settings.
 */
package app.settings2;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import app.stations.ForecastSettingsViewModel;
import app.stations.LocationSettings;
import app.stations.ProviderEntry;

import app.core.DebugFlags;

import i18n.Strings;

import yo.app.R;
import yo.lib.mp.model.weather.WeatherManager;

public class ForecastProviderFragment extends TvGuidedStepFragment {
    private List providers;
    private String initialProviderId;
    private String selectedProviderId;
    private LocationSettings settings;

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        DebugFlags flags = DebugFlags.INSTANCE;

        // Row ids were set from list indices in addOptionActions, so the id indexes providers
        // directly.
        int index = (int)action.getId();
        String providerId = ((ProviderEntry) providers.get(index)).providerId;
        if("default".equals(providerId) || "".equals(providerId)) {
            providerId = null;
        }
        selectedProviderId = providerId;
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onStop() {
        if (!isTvCompatible()) {
            super.onStop();
            return;
        }

        // Text comparison: the stored value is rewritten only when the chosen id differs from the
        // initial one; with no list built (host not ready) there is nothing to save.
        String targetProviderId = selectedProviderId != null ? selectedProviderId : "default";
        if (initialProviderId != null && !targetProviderId.equals(initialProviderId)) {
            // Example: a stored null becomes "default" at build time. Clicking the default row
            // yields null, which becomes "default" again here, so nothing is written; picking any
            // other entry writes its id.
            WeatherManager.setProviderId("forecast", targetProviderId);
            settings.applyChanges();
        }

        super.onStop();
    }

    @Override
    public void addOptionActions(List actions, Bundle ignoredSavedInstanceState) {
        LocationSettings settings = new LocationSettings();
        this.settings = settings;
        settings.reloadSelectedLocation();

        List providers = ForecastSettingsViewModel.getProviderItems(settings.getLocationInfo().isUsa());
        // A missing stored id is shown as "default" so that it can match the default entry's id.
        String selectedProviderId = WeatherManager.getProviderId("forecast");
        if (selectedProviderId == null) {
            selectedProviderId = "default";
        }
        initialProviderId = selectedProviderId;
        this.selectedProviderId = selectedProviderId;

        for (int i = 0; i < providers.size(); i++) {
            ProviderEntry provider = (ProviderEntry) providers.get(i);
            CharSequence d = provider.description;
            // A null description becomes an empty string.
            String description = d == null ? "" : d.toString();

            // checkSetId 1 puts every row in one radio group, so checking a row unchecks the
            // others.
            GuidedAction item = new GuidedAction.Builder(getActivity())
                    .id(i)
                    .title(provider.name)
                    .checkSetId(1)
                    .description(description)
                    .build();

            // Only the row matching the stored provider is checked;
            // without a match both ids keep the stored value.
            if (provider.providerId.equals(selectedProviderId)) {
                initialProviderId = selectedProviderId;
                this.selectedProviderId = selectedProviderId;
                item.setChecked(true);
            }

            actions.add(item);
        }

        this.providers = providers;
    }

    @Override
    public GuidanceStylist.Guidance createGuidanceInfo(Bundle unused) {
        String title = Strings.localize("Weather forecast");
        // The breadcrumb is the app name; the guidance has no description text.
        String breadcrumb = getString(R.string.app_name);
        return new GuidanceStylist.Guidance(title,
                null,
                breadcrumb,
                ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
    }

    @Override
    public boolean hasSettingsButton() {
        return false;
    }
}

/*
 * TV guided-step screen for choosing the current-weather provider of the selected location,
 * showing each provider's live temperature. addOptionActions builds one single-choice row per
 * provider entry, with the row id equal to its list index and a progress icon until data arrives.
 * onStart loads current weather from every provider in parallel, and each finished load rebuilds
 * its row with a temperature and a condition icon. Clicks record the chosen id, with the default
 * entry held as null. hasSettingsButton may open a forecast prompt and a per-location override
 * prompt before saving. onStop writes any still-changed id and cancels pending loads.
 */
package app.settings2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import astro.MoonEphemeris;

import app.stations.LocationSettings;
import app.stations.ProviderEntry;
import app.stations.ProviderInfo;
import app.stations.CurrentWeatherProviderListController;

import app.time.TimeUtils;

import app.startup.Host;

import app.resources2.IconIds;

import app.widget2.WidgetIconHelper;

import lists.ListSearch;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.ObjectEventListener;

import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.TaskEvent;

import app.core.DebugFlags;

import i18n.Strings;

import yo.app.R;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.ui.WeatherIconPicker;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherLoadTask;
import yo.lib.mp.model.weather.WeatherManager;
import yo.lib.mp.model.weather.WeatherRequest;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord;
import yo.lib.mp.model.weather.cache.WeatherCache;
import yo.lib.mp.model.weather.cache.WeatherCacheRecord;

public class WeatherProviderFragment extends TvGuidedStepFragment {
    private List providers;
    /**
     * Parallel loads for the rows. While non-null, a batch is running and loadProviderWeather does
     * nothing; finishListener or onStop clears it.
     */
    private CompositeTask loadTasks;
    /**
     * Set in onStop and cleared in onStart; loadListener ignores results that arrive while it is
     * true.
     */
    private boolean stopped;
    private String initialProviderId;
    private String selectedProviderId;
    /**
     * Index of the chosen row in providers, used for the provider name in the use-current dialog.
     * It stays 0 if no row matched at build time and none was clicked.
     */
    private int selectedIndex;
    private LocationSettings settings;
    private WeatherIconPicker iconPicker;
    private MoonEphemeris positionCalculator;
    /**
     * Computed once in addOptionActions and passed to the icon picker by refreshProviderItem.
     */
    private boolean useNightIcons;
    /**
     * While true, shouldAskForecast may offer the forecast prompt; cancelling that prompt sets it
     * true again.
     */
    private boolean showForecastPrompt = true;
    /**
     * Set when the forecast prompt is accepted, so that accepting the use-current dialog also
     * resets the location's forecast override.
     */
    private boolean forecastEnabled;
    private final ObjectEventListener finishListener = new ObjectEventListener() {
        public void onSignalFinished(Event event) {
            // Detaches itself and clears loadTasks so a later onStart can start a new batch. It
            // returns early if onStop already dropped the batch.
            if (WeatherProviderFragment.this.finishListener == null || WeatherProviderFragment.this.loadTasks == null) {
                return;
            }
            WeatherProviderFragment.this.loadTasks.onFinishSignal.remove(WeatherProviderFragment.this.finishListener);
            WeatherProviderFragment.this.loadTasks = null;
        }

        @Override
        public void onEvent(Object o) {
            onSignalFinished((Event) o);
        }
    };

    /**
     * The chosen id is always written globally for current weather, with null stored as "default".
     * With allSelected, the location's own current override is reset first, and so is its forecast
     * override once the forecast prompt was accepted.
     */
    private void saveProviderSelection(boolean allSelected) {
        String id = selectedProviderId;
        if (allSelected) {
            this.settings.resetProvider("current");
            if (this.forecastEnabled) {
                this.settings.resetProvider("forecast");
            }
        }

        WeatherManager.setProviderId("current", id != null ? id : "default");
    }

    /**
     * A non-null per-location current provider means the location has its own override, so the
     * user is asked instead. Returning false tells callers not to pop the back stack, because the
     * dialog buttons do that. Otherwise the global id is saved and true is returned.
     */
    private boolean confirmOrSaveProvider() {
        String providerId = this.settings.getProviderId("current");
        if (providerId != null) {
            showUseCurrentDialog();
            return false;
        }

        saveProviderSelection(false);
        return true;
    }

    private void loadProviderWeather() {
        // A batch that is already running is not restarted.
        if (loadTasks != null) return;
        loadTasks = new CompositeTask();
        Host.INSTANCE.getModel().prepare();
        for (int i = 0; i < providers.size(); ++i) {
            ProviderEntry entry = (ProviderEntry) providers.get(i);
            String locationId = settings.getLocationInfo().getId();
            String providerId = entry.providerId;
            // Default and empty ids are both requested with a null provider id.
            if("default".equals(providerId) || "".equals(providerId)) {
                providerId = null;
            }

            WeatherRequest request = new WeatherRequest(locationId, "current", providerId);
            request.clientItem = "tvCurrentProviders";

            WeatherCache cache = WeatherManager.getCache();
            // A cached record that is already updated is shown at once; the load below still runs
            // for every entry.
            WeatherCacheRecord cacheRecord = cache.getRecord(request, false);
            if (cacheRecord != null && cacheRecord.isUpdated()) {
                refreshProviderItem(i);
            }

            WeatherLoadTask task = new WeatherLoadTask(request);
            task.onFinishSignal.add(loadListener);
            loadTasks.add(task, true, "parallel");
        }

        loadTasks.onFinishSignal.add(finishListener);
        loadTasks.start();
    }

    private final ObjectEventListener loadListener = new ObjectEventListener() {
        public void onLoadFinished(TaskEvent event) {
            // Results that arrive after onStop are dropped without touching the rows.
            if (stopped) {
                return;
            }

            WeatherLoadTask weatherLoadTask = (WeatherLoadTask) event.getTask();
            // Each task is heard only once, so the listener removes itself before the row is
            // updated.
            weatherLoadTask.onFinishSignal.remove(this);

            WeatherRequest request = weatherLoadTask.getRequest();
            // Maps the request back to its row. A null provider id matches the entry whose id is
            // "default"; otherwise the ids must be equal. An entry with an empty id is also loaded
            // with null, so its result lands on the "default" row.
            int index = ListSearch.indexOf(providers, new ListSearch.Matcher() {
                @Override
                protected boolean matches() {
                    if (request.getProviderId() == null) {
                        return "default".equals(((ProviderEntry) item).providerId);
                    }

                    return ((ProviderEntry) item).providerId.equals(request.getProviderId());
                }
            });

            refreshProviderItem(index);
        }

        @Override
        public void onEvent(Object o) {
            onLoadFinished((TaskEvent) o);
        }
    };

    /**
     * Yes: resets the location's overrides, saves globally and closes the screen.
     */
    private void onConfirmCurrentProvider(DialogInterface dialog, int which) {
        saveProviderSelection(true);
        popBackStack();
    }

    /**
     * No: saves globally only, keeps the location's overrides, then closes the screen.
     */
    private void onDeclineCurrentProvider(DialogInterface dialog, int which) {
        saveProviderSelection(false);
        popBackStack();
    }

    /**
     * Accepting sets the global forecast provider to "foreca" and sets forecastEnabled. It then
     * runs the same override check as declining, and the screen closes only if no override dialog
     * had to be shown.
     */
    private void onConfirmForecastProvider(DialogInterface dialog, int which) {
        forecastEnabled = true;
        WeatherManager.setProviderId("forecast", "foreca");
        if (confirmOrSaveProvider()) {
            popBackStack();
        }
    }

    private void onDeclineForecastProvider(DialogInterface dialog, int which) {
        if (confirmOrSaveProvider()) {
            popBackStack();
        }
    }

    private void onForecastPromptCancelled(DialogInterface dialog) {
        showForecastPrompt = true;
    }

    /**
     * Asks only while the prompt is enabled, and only when a Foreca current provider (plain or
     * nowcasting) was picked and the forecast provider is not already "foreca".
     */
    private boolean shouldAskForecast() {
        if (!showForecastPrompt) return false;

        String providerId = selectedProviderId;
        if (!"foreca".equals(providerId) && !"foreca-nowcasting".equals(providerId)) {
            return false;
        }

        return !"foreca".equals(WeatherManager.getProviderId("forecast"));
    }

    private void showUseCurrentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // selectedIndex names the chosen row, and the location name comes from the reloaded
        // settings.
        String message = Strings.localizeFormat("Do you want to use \"{0}\" for \"{1}\"?", ((ProviderEntry) providers.get(selectedIndex)).name, this.settings.getLocationInfo().getName());
        builder.setMessage(message);
        builder.setPositiveButton(Strings.localize("Yes"), (dialog, which) -> this.onConfirmCurrentProvider(dialog, which));
        builder.setNegativeButton(Strings.localize("No"), (dialog, which) -> this.onDeclineCurrentProvider(dialog, which));

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Puts initial focus on the Yes button once the dialog is shown.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
            }
        });
        dialog.show();
    }

    private void showForecastDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        String message = Strings.localizeFormat("Receive Weather Forecast from \"{0}\" as well?", WeatherManager.getProviderName("foreca"));
        builder.setMessage(message);
        builder.setPositiveButton(Strings.localize("Yes"), (dialog, which) -> this.onConfirmForecastProvider(dialog, which));
        builder.setNegativeButton(Strings.localize("No"), (dialog, which) -> this.onDeclineForecastProvider(dialog, which));
        // Cancelling only re-enables the prompt, so the selection is left for onStop to save.
        builder.setOnCancelListener(dialog -> this.onForecastPromptCancelled(dialog));

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
            }
        });
        dialog.show();
    }

    /**
     * Rebuilds one row from the cache. With loaded weather, the description becomes the
     * temperature text and the icon becomes the widget base resource id plus the picker's day or
     * night offset. Otherwise the description is empty and the default icon id is used.
     */
    private void refreshProviderItem(int index) {
        Host.INSTANCE.getModel().prepare();
        ProviderEntry entry = (ProviderEntry) this.providers.get(index);
        GuidedAction prev_item = (GuidedAction) getActions().get(index);
        String title = entry.name;
        String description = "";
        int iconIndex = IconIds.defaultWeatherIcon;
        ProviderInfo info = new ProviderInfo();
        int baseIconIndex = WidgetIconHelper.INSTANCE.getIconResId();
        WeatherCache cache = WeatherManager.getCache();
        String providerId = entry.providerId;
        // Only "default" maps to null here, giving the same request that loadProviderWeather made
        // for that entry.
        if("default".equals(providerId)) {
            providerId = null;
        }
        WeatherRequest request = new WeatherRequest(settings.getLocationInfo().getId(), "current", providerId);
        WeatherCacheRecord cacheRecord = cache.getRecord(request, false);
        if (cacheRecord != null && cacheRecord.isWeatherLoaded) {
            MomentWeather weather = ((CurrentWeatherRecord) cacheRecord).weather;
            info.temperature = WeatherUtil.formatTemperature(weather, false, false);
            iconIndex = iconPicker.pickNativeIconOffset(weather, useNightIcons) + baseIconIndex;
            description = WeatherUtil.formatTemperature(weather, true, false);
        }

        // The row is replaced in a copy of the actions, and the whole list is handed to
        // setActions.
        List list = new ArrayList(this.getActions());
        GuidedAction item = new GuidedAction.Builder(
                getActivity())
                .id(index)
                .title(prev_item.getTitle())
                .checkSetId(1)
                .description(description)
                .build();
        // The drawable is mutated before tinting so that other users of the same resource keep
        // their look. Alpha is 255 * 80 / 100 = 204 in integer math, about 80% opacity.
        if (iconIndex > 0) {
            Drawable avatar = ContextCompat.getDrawable(getActivity(), iconIndex).mutate();
            avatar.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            avatar.setAlpha(255 * 80 / 100);
            item.setIcon(avatar);
        }
        // The new action starts unchecked, so the check mark is recomputed from the current
        // selection.
        if (entry.providerId.equals(this.selectedProviderId)) {
            item.setChecked(true);
        }
        list.set(index, item);
        this.setActions(list);
    }

    public boolean isDarkAt(long timeMs, LocationInfo location) {
        // Sets the lazily created calculator to timeMs and evaluates it at the location's earth
        // position.
        MoonEphemeris e = getPositionCalculator();
        e.setTime(timeMs);
        // Dark when the body is below the horizon
        return e.topocentricPosition(location.getEarthPosition()).altitude < 0;
    }

    public MoonEphemeris getPositionCalculator() {
        // Created on first use and reused by later calls.
        if (this.positionCalculator == null) {
            this.positionCalculator = new MoonEphemeris();
        }
        return positionCalculator;
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        DebugFlags flags = DebugFlags.INSTANCE;
        // Row ids are list indices, so the id indexes providers directly; the index is also kept
        // for the dialog text.
        int index = (int)action.getId();
        String providerId = ((ProviderEntry) providers.get(index)).providerId;
        if("default".equals(providerId) || "".equals(providerId)) {
            providerId = null;
        }
        selectedProviderId = providerId;
        selectedIndex = index;
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!isTvCompatible()) return;

        // Reset before loading so that results of this start are applied.
        stopped = false;
        loadProviderWeather();
    }

    @Override
    public void onStop() {
        if (!isTvCompatible()) {
            super.onStop();
            return;
        }

        // Null-aware comparison. Example: a stored null gives initialProviderId "default", and
        // clicking the default row sets selectedProviderId to null. These differ, so "default" is
        // written and applyChanges runs.
        if (initialProviderId == null ? selectedProviderId != null : !initialProviderId.equals(selectedProviderId)) {
            WeatherManager.setProviderId("current", selectedProviderId != null ? selectedProviderId : "default");
            settings.applyChanges();
        }

        // Pending loads are cancelled before stopped is set, and loadListener ignores any late
        // result.
        if (loadTasks != null) {
            loadTasks.cancel();
            loadTasks = null;
        }

        stopped = true;
        super.onStop();
    }

    @Override
    public void addOptionActions(List actions, Bundle ignoredSavedInstanceState) {
        LocationSettings settings = new LocationSettings();
        this.settings = settings;
        settings.reloadSelectedLocation();

        iconPicker = new WeatherIconPicker();
        long now = TimeUtils.now();
        LocationInfo location = settings.getLocationInfo();
        // The day or night icon style is fixed from the current time when the rows are built.
        useNightIcons = isDarkAt(now, location);

        List providers = CurrentWeatherProviderListController.buildProviderEntries();
        // A missing stored id is treated as "default" so that the default entry can be checked.
        String selectedProviderId = WeatherManager.getProviderId("current");
        if (selectedProviderId == null) {
            selectedProviderId = "default";
        }
        initialProviderId = selectedProviderId;
        this.selectedProviderId = selectedProviderId;

        for (int i = 0; i < providers.size(); i++) {
            ProviderEntry provider = (ProviderEntry) providers.get(i);
            CharSequence d = provider.description;
            // The title reads "Name ( description )". The row's own description starts empty and
            // is later filled with the temperature.
            String description = d == null ? "" : " ( " + d.toString() + " )";
            String name = provider.name + description;

            // checkSetId 1 makes the rows one radio group.
            GuidedAction item = new GuidedAction.Builder(getActivity())
                    .id(i)
                    .title(name)
                    .checkSetId(1)
                    .description("")
                    .build();

            // Only the row matching the stored provider is checked; if none matches both ids keep
            // the stored value.
            if (provider.providerId.equals(selectedProviderId)) {
                initialProviderId = selectedProviderId;
                this.selectedProviderId = selectedProviderId;
                selectedIndex = i;
                item.setChecked(true);
            }

            // Progress icon shown until refreshProviderItem replaces the row.
            item.setIcon(ContextCompat.getDrawable(requireActivity(), R.drawable.progress_drawable));
            actions.add(item);
        }

        this.providers = providers;
    }

    @Override
    public GuidanceStylist.Guidance createGuidanceInfo(Bundle unused) {
        String title = Strings.localize("Current weather");
        String breadcrumb = getString(R.string.app_name);

        return new GuidanceStylist.Guidance(title,
                null,
                breadcrumb,
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_settings_white_48dp));
    }

    @Override
    public boolean hasSettingsButton() {
        // Text comparison, as in onStop: only a different provider id counts as a change here.
        if (initialProviderId == null ? selectedProviderId != null : !initialProviderId.equals(selectedProviderId)) {
            // The forecast prompt comes first, and its buttons then run the override check
            // themselves.
            if (shouldAskForecast()) {
                showForecastDialog();
                return true;
            }

            // Returns true whenever a dialog was opened. It returns false when nothing changed or
            // the id was saved directly.
            if (!confirmOrSaveProvider()) {
                return true;
            }
        }

        return false;
    }
}

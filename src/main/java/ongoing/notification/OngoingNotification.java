/*
 * Builds the views and texts of an ongoing weather notification for one location, reading weather
 * and location from a NotificationMoment data source. The constructor sets up a GrandpaController
 * forecast renderer with a layout config, a pixel width and two click-intent factories.
 * populateBuilder then fills a NotificationCompat.Builder with a compact view, an optional
 * expanded view, a temperature small icon and title and text lines. fillWeatherViews is the shared
 * step that writes the current-weather block into a notification_layout RemoteViews. The
 * configureVisible and bigContentEnabled flags are read during these fills, so their setters must
 * be called before populateBuilder.
 */
package ongoing.notification;

import app.debug.WeatherIntents;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.android.ContextExtensions;
import app.android.DimenUtils;
import app.android.PendingIntents;
import app.forecast.widget.ForecastIntentFactory;
import app.forecast.widget.ItemIntentSource;
import app.futures.ColorScheme;
import app.options.NotificationOptions;
import app.resources2.BoolIds;
import app.resources2.DimenIds;
import app.startup.Host;
import app.time.TimeUtils;
import app.units.UnitConverter;
import app.units.UnitPostfixes;
import app.units.UnitSystem;
import app.units.UnitSystems;

import text.CharClass;
import util.DisplaySize;
import app.core.ActivityProvider;
import app.core.DebugFlags;
import i18n.Strings;
import store.StoreNavigator;
import v4.AppContext;
import v4.Logger;
import widget.RemoteViewUtils;

import yo.app.R;
import yo.host.ui.options.NotificationSettingsActivity;
import yo.lib.mp.model.Store;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.SkyDescriptionLocale;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.lib.mp.model.weather.icon.WeatherIcon;
import yo.lib.mp.model.weather.part.Precipitation;
import yo.lib.mp.model.weather.part.Wind;
import yo.lib.mp.model.weather.part.WindDirection;

public class OngoingNotification {
	private final Context context;
	/**
	 * Read by fillWeatherViews below Android S to show or hide the configure button;
	 * addWeatherSection turns it on only for the expanded view.
	 */
	private boolean configureVisible;
	/**
	 * When false, or while the location id is null, populateBuilder skips the forecast renderer's
	 * big view.
	 */
	private boolean bigContentEnabled;
	private GrandpaController renderer;
	/**
	 * Supplies the location and MomentModel read on every fill, so views reflect its state at
	 * build time.
	 */
	protected NotificationMoment dataSource;
	/**
	 * Picked once from NotificationOptions.theme; its null colors leave the layout's own colors in
	 * place.
	 */
	private final ColorScheme palette;

	public OngoingNotification(Context context, NotificationMoment dataSource) {
		this.context = context;
		this.dataSource = dataSource;
		this.palette = ColorScheme.forMode(NotificationOptions.theme);

		// For a live item, free-license users go to the store (request code 31) and others open
		// the forecast for that date. Other items send an in-package broadcast. Both paths use
		// request code index + 1.
		ForecastIntentFactory forecastIntentFactory = new ForecastIntentFactory() {
			@Override
			public PendingIntent createIntent(int index, boolean isLive, LocationInfo info, long moment) {
				if (isLive) {
					return isFree2() ? getStorePendingIntent(context) : createForecastIntent(moment, getItemRequestCode(index));
				}
				Intent intent = new Intent("yo.notification.ACTION_FORECAST_ITEM_SELECTED");
				intent.setPackage(context.getPackageName());
				intent.putExtra("locationId", OngoingNotification.this.dataSource.getLocation().getId());
				intent.putExtra("extra_item_id", index);
				intent.putExtra("date", TimeUtils.formatDate(moment));
				return PendingIntents.getBroadcastPendingIntent(context, getItemRequestCode(index), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			public PendingIntent getStorePendingIntent(Context context) {
				return PendingIntents.getActivityPendingIntent(context, 31, StoreNavigator.storeIntent(context, 2), PendingIntent.FLAG_UPDATE_CURRENT);
			}
		};
		// Item taps use request codes index + 20, so they stay apart from forecast-item codes
		// index + 1 for indexes under 19.
		ItemIntentSource itemIntentSource = this::createItemIntent;
		NotificationLayoutConfig layoutConfig = this.createLayoutConfig();
		renderer = new GrandpaController(
				context,
				dataSource.getLocation(),
				dataSource.getLocation().getInfo(),
				layoutConfig,
				forecastIntentFactory,
				itemIntentSource
		);
		renderer.setFreeLicense(isFree2());
		// The width is taken as dp and converted with dpToPx. Example: 400 on a large screen
		// becomes 220, then pixels; from Android S, 96 dp of padding is also removed.
		int w = DisplaySize.getWidth(context);
		if(context.getResources().getBoolean(R.bool.large_screen)) w = Math.round(w * 0.55f);
		w = DimenUtils.dpToPx(context, w);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) w -= DimenUtils.dpToPx(context, 48) * 2; //paddings
		renderer.setWidth(w);
		// The renderer lays out at most 8 forecast items.
		renderer.setMaxItems(8);
	}

	/**
	 * Shares request code 32 with createMainIntent. PendingIntent matching also compares actions,
	 * so the action set here keeps the two apart.
	 */
	private PendingIntent createPermissionIntent() {
		Intent intent = WeatherIntents.createMainIntent(this.context);
		intent.setAction("yo.activity.ACTION_ONGOING_NOTIFICATION_LOCATION_PERMISSION");
		return PendingIntents.getActivityPendingIntent(this.context, 32, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private PendingIntent createMainIntent() {
		Intent intent = WeatherIntents.createMainIntent(this.context);
		return PendingIntents.getActivityPendingIntent(this.context, 32, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Opens the location screen for the forecast date; the request code comes from the caller so
	 * each item keeps its own PendingIntent.
	 */
	private PendingIntent createForecastIntent(long moment, int requestCode) {
		String locationId = this.dataSource.getLocation().getId();
		String date = TimeUtils.formatDate(moment);
		Intent intent = WeatherIntents.createLocationIntent(this.context, locationId, date, null);
		return PendingIntents.getActivityPendingIntent(this.context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Fixed request code 42; FLAG_UPDATE_CURRENT reuses one broadcast PendingIntent across
	 * rebuilds.
	 */
	private PendingIntent createUpdateIntent() {
		Intent intent = new Intent("yo.notification.UPDATE");
		intent.setPackage(this.context.getPackageName());
		return PendingIntents.getBroadcastPendingIntent(this.context, 42, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Splits 360 degrees into 16 sectors with truncation: 90 gives narrow_4, 359 gives narrow_15,
	 * and exactly 360 gives narrow_16.
	 */
	private String getWindIconName(float direction) {
		return "narrow_" + (int)(direction * 16 / 360);
	}

	private NotificationLayoutConfig createLayoutConfig() {
		NotificationLayoutConfig config = new NotificationLayoutConfig();
		config.showDayNames = true;
		config.timeCellLayout = R.layout.forecast_notification_time_cell;
		config.liveDayCellLayout = R.layout.forecast_live_day_cell_layout;
		config.dayCellLayout = R.layout.forecast_day_cell_layout;
		config.showTitle = false;
		config.layout = R.layout.forecast_notification_layout;
		config.showCurrentWeather = true;
		// OR-ing in 0xFF000000 forces full alpha on the renderer's base color.
		config.baseColor = GrandpaController.baseColor | 0xFF000000;
		config.colorAttr = "color";
		String theme = NotificationOptions.theme;
		ColorScheme scheme = ColorScheme.forMode(theme);
		config.backgroundColor = scheme.backgroundColor;
		config.secondaryColor = scheme.accentColor;
		// Both themes share the same fallback color; only night switches the color attribute to
		// colorBright.
		switch (theme) {
			case "night":
				config.fallbackColor = 0xFF658AA4;
				config.colorAttr = "colorBright";
				break;
			case "day":
			default:
				config.fallbackColor = 0xFF658AA4;
				break;
		}
		return config;
	}

	/**
	 * True only from Android R, when background location is not granted, the location id is
	 * "#home", and geolocation is on or no fixed home is set.
	 */
	private boolean needsBackgroundLocation() {
		DebugFlags debugFlags = DebugFlags.INSTANCE;
		LocationManager manager = Host.INSTANCE.getModel().getLocationManager();
		String location = dataSource.getLocation().getId();
		boolean v = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(this.context, "android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED && "#home".equals(location) && (manager.isGeoLocationEnabled() || !manager.isFixedHomeDefined());
		return v;
	}

	private boolean isFree2() {
		return YoModel.INSTANCE.getLicenseManager().isFree();
	}

	/**
	 * The time goes to the location intent as its fourth argument with a null date, and is also
	 * added as an extra by putTimeExtras.
	 */
	private PendingIntent createItemIntent(int index, boolean isLive, LocationInfo info, long time) {
		String date = TimeUtils.formatTime(time);
		String locationId = dataSource.getLocation().getId();
		Intent intent = WeatherIntents.createLocationIntent(context, locationId, null, date);
		putTimeExtras(intent, info, time);
		return PendingIntents.getActivityPendingIntent(context, getNotificationRequestCode(index), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * configureVisible is set before the fill because fillWeatherViews reads it, then reset so
	 * later standard views hide the configure button again.
	 */
	private void addWeatherSection(RemoteViews localViews) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			localViews.setViewLayoutMarginDimen(R.id.forecast_row1, 1, DimenIds.forecastRowMargin);
	    }
		RemoteViews weatherViews = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
		setConfigureVisible(true);
		fillWeatherViews(weatherViews);
		localViews.removeAllViews(R.id.current_weather_section);
		localViews.addView(R.id.current_weather_section, weatherViews);
		setConfigureVisible(false);
	}

	protected void fillWeatherViews(RemoteViews views) {
		MomentModel momentModel = dataSource.getMomentModel();
		MomentWeather weather = momentModel.weather;
		boolean night = momentModel.isNight();

		// -1 means no native icon: the generic icon name is used and the icon is hidden.
		int nativeCode = Host.INSTANCE.getModel().getIconPicker().pickNativeIconOffset(weather, night);

		String iconName = (nativeCode != -1)
				? "weather_icons_color_large_" + CharClass.toIconCode(nativeCode)
				: "ic_yowindow";

		boolean weatherAvailable = !(nativeCode == WeatherIcon.INSTANCE.getUNSUPPORTED()) && (nativeCode != -1);
		String op = iconName;
		int iconResId = this.context.getResources().getIdentifier(op, "drawable", this.context.getPackageName());
		views.setImageViewResource(R.id.weather_icon, iconResId);

		// INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift when
		// weather is missing or unsupported.
		views.setViewVisibility(R.id.weather_icon, weatherAvailable ? View.VISIBLE : View.INVISIBLE);
		views.setViewVisibility(R.id.weather_icon_background, weatherAvailable ? View.VISIBLE : View.INVISIBLE);

		Precipitation precipitation = weather.sky.precipitation;
		float precipChance = precipitation.probability;
		// The chance shows only for real precipitation with a known probability; 0.35 is shown as
		// "35%".
		boolean hasPrecipChance = precipitation.isPrecipitation() && !Float.isNaN(precipChance);
		views.setViewVisibility(R.id.precipitation_chance, hasPrecipChance ? View.VISIBLE : View.GONE);
		if (hasPrecipChance) {
			views.setTextViewText(R.id.precipitation_chance, Math.round(precipChance * 100) + "%");
			if (palette.textColor != null) views.setTextColor(R.id.precipitation_chance, palette.textColor);
		}

		Location location = dataSource.getLocation();
		String title = (location.getId() != null) ? location.getInfo().formatTitle() : "?";

		String theme = this.palette.mode;
		int bgColor0 = 0xCCFFFFFF;
		if (theme.equals("day")) bgColor0 = 0xCC000000;
		else if(theme.equals("default")) {
			context.getResources().getBoolean(BoolIds.defaultThemeFlag);
			bgColor0 = ContextExtensions.getThemeColors(ActivityProvider.ActivityContext.get(), R.style.NotificationText, new int[]{android.R.attr.textColor}).left;
			if(bgColor0 == 0) bgColor0 = 0xCCFFFFFF;
		}
		Color.alpha(bgColor0);

		// Wind and feels-like texts need weather that is present and not expired; otherwise they
		// are empty.
		boolean isCw = weather.have && !weather.isExpired();
		boolean windAvailable = isCw	&& weather.wind.direction.isProvided()
									&& !weather.wind.direction.variable;
		if (windAvailable) {
			float degrees = weather.wind.direction.getValue();
			String resourceName = getWindIconName(degrees);
			int arrowResId = this.context.getResources().getIdentifier(resourceName, "drawable", this.context.getPackageName());
			views.setImageViewResource(R.id.wind_arrow, arrowResId);
		}
		views.setViewVisibility(R.id.wind_arrow, windAvailable ? View.VISIBLE : View.GONE);

		// The top line is wind, two spaces, then the title. The spacer is added only when wind
		// text exists, so a missing wind value leaves just the title.
		String windInfo = isCw ? formatWind(weather) : "";
		if(windInfo == null) windInfo = "";
		if (!TextUtils.isEmpty(windInfo)) windInfo += "  ";
		String text = windInfo + title;
		String feelsLikeInfo = isCw ? WeatherUtil.formatFeelsLike(weather) : "";
		if(feelsLikeInfo == null) feelsLikeInfo = "";
		// With no weather at all and no network, the bottom line shows a connection message
		// instead.
		if(!weather.have && !AppContext.getInstance().isConnected()) feelsLikeInfo = Strings.translate("No connection");
		views.setTextViewText(R.id.top, text);
		if (palette.textColor != null) {
			views.setTextColor(R.id.top, palette.textColor);
		}
		views.setTextViewText(R.id.bottom, feelsLikeInfo);
		if (palette.accentColor != null) {
			views.setTextColor(R.id.bottom, palette.accentColor);
		}
		String temp = WeatherUtil.formatTemperature(weather, false, true);
		if("?".equals(temp)) {
			temp = " ? "; //make width constant
		}
		views.setTextViewText(R.id.temperature, temp);

		// Below Android S the block carries its own configure button, tinted and opening
		// NotificationSettingsActivity with request code 30.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			views.setViewVisibility(R.id.configure, configureVisible ? View.VISIBLE : View.GONE);
			RemoteViewUtils.setColorFilterOpaque(views, R.id.configure_iv, ContextCompat.getColor(this.context, R.color.weather_notification_lock_color));
			Intent intent = new Intent(this.context, NotificationSettingsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntents.getActivityPendingIntent(this.context, 30, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.configure, pendingIntent);
		}

		if (palette.backgroundColor != null) {
			RemoteViewUtils.setBackgroundColor(views, R.id.notification_layout, palette.backgroundColor);
		}

		// When background location is needed, a permission banner shows; from Android S the
		// current-weather block also gets a top margin from geoLocationMargin, and zero otherwise.
		boolean noGeo = needsBackgroundLocation();
		views.setViewVisibility(R.id.no_geo_location_access, noGeo ? View.VISIBLE : View.GONE);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			int topMargin = 0;
			if(noGeo) topMargin = context.getResources().getDimensionPixelSize(DimenIds.geoLocationMargin);
			views.setViewLayoutMargin(R.id.current_weather, 1, topMargin, 0);
	    }
		if(noGeo) {
			// Debug builds show a refresh image that sends the update broadcast; other builds
			// below Android S show a "Change" button that opens the permission flow.
			boolean showDebugUpdate = Host.isDebugBuild;
		    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
				views.setViewVisibility(R.id.enable_button, showDebugUpdate ? View.GONE : View.VISIBLE);
				if(!showDebugUpdate) {
					views.setTextViewText(R.id.enable_button, Strings.translate("Change"));
					views.setOnClickPendingIntent(R.id.enable_button, createPermissionIntent());
				}
			}

			views.setViewVisibility(R.id.refresh_image, showDebugUpdate ? View.VISIBLE : View.GONE);
			if(showDebugUpdate) {
				views.setOnClickPendingIntent(R.id.refresh_image, createUpdateIntent());
				RemoteViewUtils.setColorFilterOpaque(views, R.id.refresh_image, 0xFF117EB1);
			}
			views.setOnClickPendingIntent(R.id.no_geo_location_access, createPermissionIntent());
			views.setTextViewText(R.id.geo_location_error_txt, Strings.translate("Location permission required"));
			views.setTextViewText(R.id.geo_location_setup_text, Strings.translate("Tap to setup"));
			if (palette.textColor != null) {
				views.setTextColor(R.id.geo_location_error_txt, palette.textColor);
			}
			if (palette.accentColor != null) {
				views.setTextColor(R.id.geo_location_setup_text, palette.accentColor);
			}
		}
		PendingIntent pi = createMainIntent();
		views.setOnClickPendingIntent(R.id.current_weather, pi); //start app
	}

	/**
	 * The compact view is always set. The big view comes from the renderer plus the weather block
	 * only when enabled and the location id is known.
	 */
	public void populateBuilder(NotificationCompat.Builder builder0) {
		int versionCode = GeneralOptions.INSTANCE.getInstallVersionCode();
		builder0.setContent(this.createStandardViews());
		builder0.setSmallIcon(getIconResId());
		// The expanded view uses the forecast renderer plus the weather block, once the location is
		// known. Otherwise, from Android 7 (N), the standard view is reused as the big view.
		if (this.bigContentEnabled && dataSource.getLocation().getId() != null) {
			RemoteViews bigViews = renderer.createBigView();
			this.addWeatherSection(bigViews);
			builder0.setCustomBigContentView(bigViews);
		}
		else {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				builder0.setCustomBigContentView(createStandardViews());
			}
		}
		MomentWeather weather = dataSource.getMomentModel().weather;
		Location location = dataSource.getLocation();
		String locationTitle = location.getId() != null ? location.getInfo().formatTitle() : "";
		String text = locationTitle;
		boolean v = weather.have && !weather.isExpired();
		// With current weather the text grows to "Wind <wind> <feels-like> <title>". The
		// feels-like part is added only if provided, and the wind part only if speed is known.
		if (v) {
			String windInfo0 = formatWind(weather);
			if (weather.feelsLikeTemperature.isProvided()) text = WeatherUtil.formatFeelsLike(weather) + " " + text;
			if (windInfo0 != null) text = Strings.translate("Wind") + " " + windInfo0 + " " + text;
		}
		String text2 = weather.have && !weather.isExpired() ? SkyDescriptionLocale.get(weather.sky.description.getValue()) : "?";

		PendingIntent mainIntent = createMainIntent();
		// A needed background permission overrides both lines and sends taps to the permission
		// flow instead of the main screen.
		if(this.needsBackgroundLocation()) {
			text2 = Strings.translate("Tap to setup");
			text = Strings.translate("Location permission required");
			mainIntent = createPermissionIntent();
		}

		// Title, text and tap intent are set only from install version code 783 onward and for
		// stores other than the excluded one.
		if(versionCode >= 783 && YoModel.store != Store.HUAWEI) {
			builder0.setContentTitle(text2);
			builder0.setContentText(text);
			builder0.setContentIntent(mainIntent);
		}
	}


	/**
	 * Wraps a fresh weather block in the standard layout; each call builds new RemoteViews, so the
	 * compact and big views do not share instances.
	 */
	public RemoteViews createStandardViews() {
		RemoteViews localViews = new RemoteViews(this.context.getPackageName(), R.layout.standard_notification_layout);
		RemoteViews weatherViews = new RemoteViews(this.context.getPackageName(), R.layout.notification_layout);
		this.fillWeatherViews(weatherViews);
		localViews.removeAllViews(R.id.notification_container);
		localViews.addView(R.id.notification_container, weatherViews);
		return localViews;
	}

	/**
	 * Maps the converted temperature to a drawable name, with negatives written with "t_".
	 * Example: 25.6 gives t26, -3.4 gives t_3, -0.4 rounds to 0 and gives t0, and 200 is clamped
	 * to t130. Expired or NaN values fall back to the transparent icon.
	 */
	protected String getIconName() {
		MomentModel momentModel = this.dataSource.getMomentModel();
		MomentWeather weather = momentModel.weather;
		float displayTemperature = this.getTemperature();
		if(weather.isExpired()) {
			Logger.info("OngoingNotification.weather.isExpired, temperature hidden. updateTime.local=" + TimeUtils.formatTime(TimeUtils.toLocalMillis(weather.updateTime.value, momentModel.location.getInfo().getTimeZone())));
			displayTemperature = Float.NaN;
		}
		String humnan;
		if (!Float.isNaN(displayTemperature)) {
			// clamp to the range of available temperature icons
			int rounded;
			if (displayTemperature >= 0.0f) {
				rounded = displayTemperature > 130.0f ? 130 : Math.round(displayTemperature);
			} else {
				rounded = displayTemperature < -60.0f ? -60 : Math.round(displayTemperature);
			}
			humnan = rounded >= 0 ? "t" + Integer.toString(rounded) : "t_" + Integer.toString(Math.abs(rounded));
		} else {
			humnan = "ic_yowindow_transparent";
		}
		return humnan;
	}

	/**
	 * Converts the stored value from the temperature unit of unit system "cwf" to the current
	 * system's unit; the boxed result is unboxed by getIconName.
	 */
	Float getTemperature() {
		MomentModel momentModel = this.dataSource.getMomentModel();
		float temp = momentModel.weather.temperature.getValue();
		UnitSystem originSystem = UnitSystems.findById("cwf");
		String currentUnit = UnitSystems.getCurrent().getUnit("temperature");
		String unit = originSystem.getUnit("temperature");
		return UnitConverter.INSTANCE.convert(unit, currentUnit, temp);
	}

	/**
	 * Returns null when speed is NaN. Gusts are appended only when they differ from speed by more
	 * than 0.01. Example: speed 5 and gusts 9 give "5-9 <unit> (<direction>)", and a variable
	 * direction appends "Variable" instead.
	 */
	protected String formatWind(MomentWeather weather) {
		Wind wind = weather.wind;
		float speed = wind.speed.getValue();
		if (Float.isNaN(speed)) return null;
		String s = UnitSystems.format("wind_speed", Math.abs(speed), false);
		float gusts = wind.gustsSpeed.getValue();
		if(!Float.isNaN(gusts) && Math.abs(Math.abs(speed) - Math.abs(gusts)) > 1E-2) {
			s += "-" + UnitSystems.format("wind_speed", Math.abs(gusts), false);
		}
		s += " " + UnitPostfixes.getPostfix(UnitSystems.getCurrent().getUnit("wind_speed"));
		WindDirection direction = wind.direction;
		boolean variable = direction.variable;
		if(variable) {
			s += " " + Strings.translate("Variable");
		}
		else {
			float degrees = direction.getValue();
			if(!Float.isNaN(degrees)) {
				String name = WeatherUtil.formatWindDirection(degrees, true, false);
				s += " (" + name + ")";
			}
		}
		return s;
	}

	protected int getItemRequestCode(int index) {
		return index + 1;
	}

	/**
	 * getIdentifier returns 0 when no drawable has that name.
	 */
	public int getIconResId() {
		String iconName = getIconName();
		int resId = this.context.getResources().getIdentifier(iconName, "drawable", this.context.getPackageName());
		return resId;
	}

	protected int getNotificationRequestCode(int index) {
		return index + 20;
	}

	public void setConfigureVisible(boolean value) {
		this.configureVisible = value;
	}

	public void setBigContentEnabled(boolean value) {
		this.bigContentEnabled = value;
	}

	public void setMaxWidth(int value) {
		renderer.setMaxWidth(value);
	}

	/**
	 * A moment of 0 is treated as no time, so only the location id is added.
	 */
	protected void putTimeExtras(Intent intent0, LocationInfo info, long moment) {
		intent0.putExtra("locationId", this.dataSource.getLocation().getId());
		if (moment != 0L) {
			intent0.putExtra("time", TimeUtils.formatTime(moment));
		}
	}
}

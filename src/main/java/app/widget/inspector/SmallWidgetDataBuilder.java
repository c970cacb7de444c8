/*
 * Builds a SmallInspectorWidget cell from a moment model, a location and a style. The caller
 * assigns styleData before buildWidgetData, which sets the device-theme flag and then applies
 * colours, the background and the weather fields to a new cell. The enabled flag decides whether
 * the cell receives a click intent. onLocationIntent handles a tap: while the host is paused it
 * tries to move the widget selection to the tapped location, and otherwise it opens the app.
 */
package app.widget.inspector;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.startup.Host;

import app.units.UnitPostfixes;
import app.units.UnitSystems;

import app.widget2.WidgetIconHelper;

import forecast.ForecastCell;
import forecast.CellLayout;
import forecast.WidgetStyle;

import i18n.Strings;

import rs.lib.mp.time.Moment;

import v4.AppContext;

import app.location4.WidgetSelectionController;

import yo.app.R;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.ui.WeatherIconPicker;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.lib.mp.model.weather.part.Wind;
import yo.lib.mp.model.weather.part.WindDirection;
import yo.widget.WidgetController;
import yo.widget.WidgetSettings;

import app.image.Checks;

public class SmallWidgetDataBuilder {
	private Context context = AppContext.get().getContext();
	private final MomentModel model;
	private final Location location;
	public WidgetStyle styleData;
	public CellLayout layoutData;
	/**
	 * Controls whether fillWeatherData attaches the update PendingIntent to the cell.
	 */
	private boolean isEnabled;

	public SmallWidgetDataBuilder(MomentModel model, Location location) {
		this.location = location;
		this.model = model;
	}

	private int getNativeIconOffset(MomentWeather mw, boolean isNight) {
		WeatherIconPicker picker = new WeatherIconPicker();
		return picker.pickNativeIconOffset(mw, isNight);
	}

	private void applyColors(SmallInspectorWidget widget) {
		widget.color = styleData.bgColor;
		widget.alpha = styleData.alpha;
	}

	private void fillWeatherData(SmallInspectorWidget widget) {
		MomentWeather mw = model.weather;
		// True only when weather is present and not expired; the VISIBLE/INVISIBLE comparison
		// reduces to that condition.
		widget.showWeatherIcon = ((mw.have && !mw.isExpired()) ? View.VISIBLE : View.INVISIBLE) == View.VISIBLE;
		widget.iconName = styleData.typeface;
		boolean isNight = model.isNight();

		// The icon resource is the icon set's base id plus the picker's offset for the weather and
		// day/night state.
		int x = WidgetIconHelper.INSTANCE.getIconResId() + getNativeIconOffset(mw, isNight);
		widget.iconResource = x;

		if (mw.have && !mw.isExpired()) {
			String windText = formatWind(mw);
			if (windText != null) widget.windText = Strings.localize("Wind") + " " + windText;
		}

		if (mw.have && !mw.isExpired()) {
			String text = WeatherUtil.formatFeelsLike(mw);
			if (text != null) {
				widget.feelsLikeText = text;
			}
		}

		// The temperature is set even when the weather is missing or expired.
		widget.temperatureText = WeatherUtil.formatTemperature(mw, false, true);
		// The intent is built on every call but attached only when the builder is enabled.
		PendingIntent intent = WidgetController.createUpdatePendingIntent(context, styleData.iconSize, location.getId(), 7);
		if (isEnabled()) widget.clickIntent = intent;
	}

	private void applyBackground(SmallInspectorWidget widget) {
		int backgroundResId = 0;
		// Rounded corners choose the top-rounded drawable, otherwise the square one.
		if (styleData.roundedCorners) {
			backgroundResId = R.drawable.small_widget_top_rounded_background;
		} else {
			backgroundResId = R.drawable.small_widget_square_background;
		}
		widget.imageResId = backgroundResId;
		widget.textColor = styleData.fontColor;
	}

	/**
	 * Returns null when the speed is NaN. Otherwise it returns the speed, a gust range when the
	 * gusts differ from it by more than 0.01, the unit postfix, and then either localized
	 * "Variable" or the direction in parentheses when it is not NaN. For example, speed 5 with
	 * gusts 9 gives "5-9", but gusts of 5.005 add nothing.
	 */
	protected String formatWind(MomentWeather weather) {
		Wind w = weather.wind;
		float speed = w.speed.getValue();
		if (Float.isNaN(speed)) return null;
		String speedText = UnitSystems.format("wind_speed", Math.abs(speed), false);
		float gustsSpeed = w.gustsSpeed.getValue();
		if (!Float.isNaN(gustsSpeed) && Math.abs( Math.abs(speed) - Math.abs(gustsSpeed)) > 0.01) {
			speedText += "-" + UnitSystems.format("wind_speed", Math.abs(gustsSpeed), false);
		}

		speedText += " " + UnitPostfixes.getPostfix(UnitSystems.getCurrent().getUnit("wind_speed"));

		WindDirection windDirection = w.direction;
		if (windDirection.variable) {
			speedText += " " + Strings.localize("Variable");
		} else {
			float value = windDirection.getValue();
			if (!Float.isNaN(value)) {
				speedText += " (" + WeatherUtil.formatWindDirection(value, true, false) + ")";
			}
		}
		return speedText;
	}

	/**
	 * styleData must already be set, because every step reads it.
	 */
	public ForecastCell buildWidgetData() {
		SmallInspectorWidget widget = new SmallInspectorWidget();
		widget.deviceTheme = styleData.themeType == WidgetSettings.WidgetTheme.THEME_DEVICE;
		applyColors(widget);
		applyBackground(widget);
		fillWeatherData(widget);
		return widget;
	}

	public void onLocationIntent(Intent intent) {
		if (model == null) {
			return;
		}

		Bundle extras = intent.getExtras();
		String locationId = extras.getString("locationId");
		if (locationId == null) return;
		// When the selection is switched the tap is handled; otherwise the app opens on this
		// builder's own location, not on the tapped id.
		if (tryUpdateLocation(locationId)) return;
		WidgetController.openApp(context, location.getId(), null, null);
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean flag) {
		isEnabled = flag;
	}

	/**
	 * Works only while the host is paused. It returns false when the selection already holds this
	 * model's moment and its current or resolved location id matches the tapped one. Otherwise it
	 * points the selection at the tapped location with this moment and returns true.
	 */
	protected boolean tryUpdateLocation(String hitLocationId) {
		Host host = Host.INSTANCE;
		if (!host.isPaused()) return false;
		WidgetSelectionController wsc = host.getWidgetSelectionController();
		Moment stateMoment = model.moment;
		LocationManager lm = host.getModel().getLocationManager();
		String currentLocationId = wsc.getLocationId();
		String resolvedCurrentLocationId = lm.resolveId(currentLocationId);
		if (wsc.getMoment().equals(stateMoment) && (Checks.matches(currentLocationId, hitLocationId) || Checks.matches(resolvedCurrentLocationId, hitLocationId))) {
			return false;
		}
		wsc.update(hitLocationId, stateMoment);
		return true;
	}
}

package app.resources2;

/**
 * Icon drawable resource ids. They are not in numeric order, and icon42 and icon43 back action ids
 * 2 and 4096. Entries must track the generated resources, since a stale value resolves to a wrong
 * image or throws Resources.NotFoundException at load time.
 */
public abstract  class IconIds {
	public static int error = yo.app.R.drawable.ic_search_error;
	public static int location = yo.app.R.drawable.ic_search_location;
	public static int aboutIcon = yo.app.R.drawable.ic_yowindow_card;
	public static int locationMarker = yo.app.R.drawable.ic_location_marker;
	public static int stationIcon = yo.app.R.drawable.ic_station;
	public static int thunderstorm = yo.app.R.drawable.ic_weather_thunderstorm;
	public static int snowAndRain = yo.app.R.drawable.ic_weather_snow_and_rain;
	public static int rain = yo.app.R.drawable.ic_weather_rain;
	public static int snow = yo.app.R.drawable.ic_weather_snow;
	public static int clear = yo.app.R.drawable.ic_weather_clear;
	public static int clearAlternative = yo.app.R.drawable.ic_weather_clear_alternative;
	public static int partlyCloudy = yo.app.R.drawable.ic_weather_partly_cloudy;
	public static int partlyCloudyAlternative = yo.app.R.drawable.ic_weather_partly_cloudy_alternative;
	public static int overcast = yo.app.R.drawable.ic_weather_overcast;
	public static int icon01 = 2131231132;
	public static int icon02 = 2131231335;
	public static int icon03 = 2131231554;
	public static int icon04 = 2131231558;
	public static int icon05 = 2131231562;
	public static int icon06 = 2131231569;
	public static int icon07 = 2131231570;
	public static int icon08 = 2131231571;
	public static int icon09 = 2131231572;
	public static int icon10 = 2131231573;
	public static int icon11 = 2131231574;
	public static int icon12 = 2131231575;
	public static int icon13 = 2131231576;
	public static int icon14 = 2131231577;
	public static int icon15 = 2131231578;
	public static int icon16 = 2131231579;
	public static int icon17 = 2131231580;
	public static int icon18 = 2131231582;
	public static int icon19 = 2131231584;
	public static int icon20 = 2131231586;
	public static int icon21 = 2131231587;
	public static int icon22 = 2131231588;
	public static int icon23 = 2131231589;
	public static int icon24 = 2131231590;
	public static int icon25 = 2131231591;
	public static int icon26 = 2131231592;
	public static int icon27 = 2131230865;
	public static int icon28 = 2131231593;
	public static int icon29 = 2131230930;
	public static int icon30 = 2131231595;
	public static int icon31 = 2131230932;
	public static int icon32 = 2131231598;
	public static int icon33 = 2131230943;
	public static int icon34 = 2131231599;
	public static int icon35 = 2131230957;
	public static int icon36 = 2131231601;
	public static int icon37 = 2131230962;
	public static int icon38 = 2131231602;
	public static int icon39 = 2131230972;
	public static int icon40 = 2131230973;
	public static int icon41 = 2131230977;
	public static int icon42 = 2131230980;
	public static int icon43 = 2131230996;
	public static int icon44 = 2131231000;
	public static int icon45 = 2131231003;
	public static int icon46 = 2131231023;
	public static int icon47 = 2131231025;
	public static int icon48 = 2131231040;
	public static int icon49 = 2131231045;
	public static int icon50 = 2131231054;
	public static int icon51 = 2131231067;
	public static int icon52 = 2131231071;
	public static int icon53 = 2131231072;
	public static int icon54 = 2131231073;
	public static int icon55 = 2131231075;
	public static int icon56 = 2131231077;
	public static int icon57 = 2131231092;
	public static int icon58 = 2131231131;
	public static int ic_pause = yo.app.R.drawable.ic_pause;
	public static int ic_play = yo.app.R.drawable.ic_play;
	public static int ic_thumb = yo.app.R.drawable.ic_thumb;
	public static int notificationBackground = yo.app.R.drawable.notification_background;
}

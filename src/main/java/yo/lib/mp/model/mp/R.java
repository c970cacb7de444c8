package yo.lib.mp.model.mp;

public final class R {

    public static final class color {
        public static int default_icon_color = 2131099734;
        public static int grey_icon_tint = 2131099791;

        private color() {
        }
    }

    public static final class drawable {
        public static int alert_fire = 2131230843;
        public static int alert_flood = 2131230844;
        public static int alert_frost = 2131230845;
        public static int alert_mist = 2131230846;
        public static int alert_outline = 2131230847;
        public static int alert_rain = 2131230848;
        public static int alert_snow = 2131230849;
        public static int alert_storm = 2131230850;
        public static int alert_thunderstorm = 2131230851;
        public static int alert_wind = 2131230852;
        public static int alert_wind_v1 = 2131230853;
        public static int all_landscapes_available = 2131230854;
        public static int author_landscape_512 = 2131230856;
        public static int egg_hunt_512 = 2131230920;
        public static int fillwords_72x72 = 2131230924;
        public static int gidromet_logo = 2131230927;
        public static int ic_ambulance = 2131230947;
        public static int ic_cloud_queue_grey_24dp = 2131230992;
        public static int ic_heart_outline_grey600_24dp = 2131231014;
        public static int ic_landscape_gray600_24dp = 2131231031;
        public static int ic_location_city_grey_24dp = 2131231034;
        public static int ic_map_grey600_24dp = 2131231039;
        public static int ic_now_wallpaper_grey600_24dp = 2131231063;
        public static int ic_radar_grey600_24dp = 2131231074;
        public static int ic_report_weather_gray = 2131231084;
        public static int ic_send_grey600_24dp = 2131231095;
        public static int ic_settings_vector_grey600_24dp = 2131231100;
        public static int ic_share_grey600_24dp = 2131231104;
        public static int ic_yowindow_24 = 2131231133;
        public static int ic_yowindow_circle_icon = 2131231135;
        public static int information_outline = 2131231143;
        public static int new_york_no_ads = 2131231296;
        public static int notification_forecast = 2131231307;
        public static int ocean_promo_512 = 2131231314;
        public static int open_any_landscape = 2131231315;
        public static int paris_original = 2131231320;
        public static int radar_preview = 2131231330;
        public static int sber_gradient = 2131231340;
        public static int station_promo_512 = 2131231353;
        public static int temperature_status = 2131231549;
        public static int venice_water = 2131231563;

        private drawable() {
        }
    }

    public static final class xml {
        public static int remote_config_defaults = 2132213775;

        private xml() {
        }
    }

    private R() {
    }
}

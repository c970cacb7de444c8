/*
 * Holds one rain search's result: four weather slots and four home-local timestamps. Slot 0 holds
 * the chosen rain weather and slots 1–3 the best rain, hail and thunderstorm weather, indexed by
 * precipitationType. Timestamps are indexed by dayPeriod, and 0 means none.
 */
package app.rain;

import app.time.TimeUtils;

import rs.lib.mp.RsError;

import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.part.Precipitation;

// to cache calculated weather values for notification
class RainSnapshot {
    public RsError error;
    public MomentWeather[] weathers = new MomentWeather[4];
    public long[] timestamps = new long[4];

    public MomentWeather getNightWeather() {
        return weathers[3];
    }

    public MomentWeather getRainWeather() {
        return weathers[0];
    }

    public void setRainWeather(MomentWeather weather) {
        weathers[0] = weather;
    }
    
    /**
     * A thunderstorm overrides the precipitation kind, so rain with thunder gives 3; no rain, hail
     * or thunder gives -1.
     */
    public static int precipitationType(MomentWeather w) {
        Precipitation p = w.sky.precipitation;
        int precipitationType = p.isRain() ? 1 : p.isHail() ? 2 : -1;
        return w.sky.thunderstorm.have() ? 3 : precipitationType;
    }

    public void clearTimestamps() {
        timestamps = new long[4];
    }

    /**
     * Hours 5–11 give 0, 12–16 give 1, 17–21 give 2, and everything else gives 3, so both 23:00
     * and 04:00 map to 3.
     */
    public static int dayPeriod(long timestamp) {
        int hour = TimeUtils.getHours(timestamp);
        return hour >= 5 && hour < 12 ? 0
            : hour >= 12 && hour < 17 ? 1
            : hour >= 17 && hour < 22 ? 2
            : 3;
    }
}

/*
 * Checks weather cache records: a current-weather record survives toJson and readJson with its id,
 * temperature and timing. Expiry depends on the request kind. A forecast made only of unknown
 * intervals reads as empty.
 */
package yo.lib.mp.model.weather.cache

import app.time.TimeUtils
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.setUpMainThread

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class WeatherCacheRecordTest {
    @Test
    fun currentWeatherSurvivesTheCacheRoundTrip() {
        // Reading an alert report goes through WeatherManager: what the start sets up for it.
        setUpMainThread()
        val json = Json.parseToJsonElement(
            """{"locationId":"2643743","requestId":"current","expireAgeSec":600,"weather":{"temperature":{"value":"12.5"}}}"""
        ).jsonObject
        // Starts with empty ids, so locationId below can only come from the JSON.
        val record = CurrentWeatherRecord("", "", "foreca")
        record.readJson(json)
        // One second ago, well inside the 600 s expire age.
        val success = TimeUtils.now() - 1000
        record.setSuccessfulDownloadTime(success)

        val restored = CurrentWeatherRecord("", "", "foreca")
        // The restored record is built only from record's JSON, download time included.
        restored.readJson(record.toJson())
        assertEquals("2643743", restored.locationId)
        assertEquals(12.5f, restored.weather.temperature.value, 0.001f)
        // The restored record keeps the download time: if it were lost, the record would read as
        // never downloaded, which expiryDependsOnTheRequestKind shows to be expired.
        assertFalse(restored.isExpired())
        // The next download is due the expire age plus the HTTP cache cap after the last success.
        assertEquals((success / 1000) * 1000 + (600 + 65) * 1000L, restored.findNextDownloadGmt())
    }

    @Test
    fun expiryDependsOnTheRequestKind() {
        val twoHoursAgo = TimeUtils.now() - 2 * 3600 * 1000L
        val current = CurrentWeatherRecord("1", "current", "foreca")
        // No download time yet, so the record counts as expired.
        assertTrue("never downloaded", current.isExpired())
        current.setSuccessfulDownloadTime(twoHoursAgo)
        assertTrue(current.isExpired())
        val forecast = ForecastWeatherRecord("1", "forecast", "foreca")
        forecast.setSuccessfulDownloadTime(twoHoursAgo)
        // Same two-hour age, but the forecast kind is still fresh.
        assertFalse(forecast.isExpired())
        // Nowcasting comes with the current weather's download and expires as it does.
        val nowcasting = ForecastWeatherRecord("1", "nowcasting", "foreca-nowcasting")
        nowcasting.setSuccessfulDownloadTime(twoHoursAgo)
        // Two hours expires nowcasting, while ten minutes below does not.
        assertTrue(nowcasting.isExpired())
        nowcasting.setSuccessfulDownloadTime(TimeUtils.now() - 10 * 60 * 1000L)
        assertFalse(nowcasting.isExpired())
    }

    @Test
    fun aForecastOfOnlyUnknownIntervalsReadsAsEmpty() {
        val json = Json.parseToJsonElement(
            """{"intervals":{"finish":"2026-06-02T00:00:00Z","interval":[{"start":"2026-06-01T00:00:00Z","unknown":"yes","finish":"2026-06-02T00:00:00Z"}]}}"""
        ).jsonObject
        val record = ForecastWeatherRecord("1", "forecast", "foreca")
        // Reads only the weather part, with no record metadata.
        record.readWeatherJson(json)
        // The single interval is marked unknown, so nothing is kept.
        assertTrue(record.intervals.isEmpty())
    }
}

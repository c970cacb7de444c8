package app.tilecache

import app.download.HttpClientHolder
import app.radar.foreca.ForecaTileLoader
import app.radar.foreca.ForecaWebClient
import app.weather.ForecastLoader
import app.weather.ForecastRequestFactory
import okhttp3.OkHttpClient
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import radar.tiles.RadarLayer
import radar.tiles.TileParams
import radar.tiles.TimeMoment

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class TileRepositoryTest {

    @Test
    fun aTileAskedForBeforeTheCapabilitiesAreKnownIsDownloaded() {
        HttpClientHolder.client = OkHttpClient()
        val factory = ForecastRequestFactory(ForecaTileLoader(ForecaWebClient("http://server.test/")), false)
        // The loader is not started, so the download waits in its queue.
        val repository = TileRepository(ForecastLoader(), factory)

        val tile = repository.getTile(TileParams(16, 10, 5, TimeMoment(1_700_000_000_000L), RadarLayer.FORECA_EU_RADAR))

        // A loading placeholder stands in for the tile until its download ends.
        assertTrue(tile!!.isLoading())
    }
}

package yo.weather.ui.mp.map

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.android.BundleMapper
import app.stations.StationsMapViewModel
import app.stations.ui.StationsMapFragment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.loadHost
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

@RunWith(RobolectricTestRunner::class)
class StationsMapActivityTest {

    @Test
    fun theStationsMapOpensAroundTheHome() {
        // The map is opened from the current weather settings of the running app.
        loadHost()
        val homeId = YoModel.locationManager.resolveHomeId()
        val position = LocationInfoCollection.get(homeId).earthPosition
        val args = StationsMapViewModel.createArguments(position.latitude.toDouble(), position.longitude.toDouble(), homeId)
        val intent = Intent(ApplicationProvider.getApplicationContext(), StationsMapActivity::class.java)
            .putExtras(BundleMapper.toBundleOrThrow(args.values))
        val activity = Robolectric.buildActivity(StationsMapActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.currentFragment is StationsMapFragment)
        assertNotNull(activity.findViewById(R.id.map_container))
        assertFalse(activity.isFinishing)
    }
}

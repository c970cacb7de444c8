package locationsettings

import android.Manifest
import android.location.LocationManager
import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.activity.loadHost
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.WithLocalServer

@RunWith(RobolectricTestRunner::class)
class LocationPropertiesViewModelTest : WithLocalServer() {

    /**
     * A location opened as not home is made home, then "use current location" is turned on with
     * the permission held and device location on: the toggle shows checked.
     */
    @Test
    fun turningOnCurrentLocationAfterMakeHomeShowsTheToggleChecked() {
        loadHost()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        val locationId = YoModel.locationManager.resolveHomeId()
        val model = LocationPropertiesViewModel()
        model.onViewCreated(LocationParams(locationId, home = false))

        model.onMakeHomeClick()
        model.onUseCurrentLocation(true)
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(YoModel.locationManager.isGeoLocationOn)
        assertTrue(model.toggleState.value.checked)
    }
}

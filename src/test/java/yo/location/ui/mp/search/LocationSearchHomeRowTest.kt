/*
 * Starts the main activity as on a fresh install, waits in real time for the host to load, then
 * adds a location search fragment to the main fragment's content so the home row is the list's
 * first child. Clicking that row's action button must request coarse location, and granting it
 * through the activity's permission callback must turn geolocation on in the location manager.
 */
package yo.location.ui.mp.search

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import app.debug.MainFragment
import app.startup.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class LocationSearchHomeRowTest {

    @Test
    fun onAFreshInstallTheHomeRowsUseCurrentLocationAsksForThePermissionAndGoesOnOnceGranted() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The host loads on other threads, so the loop both idles the main looper and sleeps;
        // after 30 s it stops waiting, and the lookups below fail instead of hanging.
        val deadline = System.currentTimeMillis() + 30000
        while (!Host.isHostLoaded() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The main screen's location search, placed as MainFragment.openLocationSearch places it
        // (that call first pauses the GL window, which does not run here).
        (activity.currentFragment as MainFragment).childFragmentManager.beginTransaction()
            .add(R.id.main_content, LocationSearchFragment.newInstance(false, false)).commitNow()
        // commitNow attaches the fragment at once; idling lets the list lay out its rows so
        // getChildAt(0) is not null.
        shadowOf(Looper.getMainLooper()).idle()
        val home = activity.findViewById<RecyclerView>(R.id.suggestion_list).getChildAt(0)
        val useCurrentLocation = home.findViewById<Button>(R.id.action_button)
        assertEquals(View.VISIBLE, useCurrentLocation.visibility)
        assertEquals("Use current location", useCurrentLocation.text.toString())

        // The precondition: geolocation starts off, so its being on at the end is caused by the
        // grant.
        assertFalse(YoModel.locationManager.isGeoLocationOn)
        useCurrentLocation.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Never asked before: the system's prompt, not the settings screen.
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION))
        // Robolectric does not answer a permission request by itself, so the test grants every
        // requested permission and then calls onRequestPermissionsResult with an array of
        // PERMISSION_GRANTED of the same length.
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(YoModel.locationManager.isGeoLocationOn)
    }
}

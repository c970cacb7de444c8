package app.location

import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import app.telemetry.CrashReporting
import app.time.TimeUtils
import permissions.PermissionUtils
import location.monitor.LocationFix
import location.monitor.LocationMonitor
import location.monitor.LocationTask
import app.core.Log2
import i18n.Strings
import rs.lib.mp.RsError

/**
 * Location monitor implementation which uses Android's native location API.
 */
@Suppress("MissingPermission")
class PureAndroidLocationMonitor(private val context: Context) : LocationMonitor() {

    private val locationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            Log2.info("onLocationChanged() (${location.latitude}, ${location.longitude}, acc=${location.accuracy}, provider=${location.provider}, time=${TimeUtils.formatTime(location.time)})")
            val fix = LocationFix(location)

            // Determine whether this location is better than the previous one.
            if (!isBetterLocation(fix, lastFix)) {
                Log2.info("NOT better location")
                return
            }

            updateFix(fix)
        }

        override fun onProviderDisabled(provider: String) {
            // Nothing to do
        }

        override fun onProviderEnabled(provider: String) {
            // Nothing to do
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            Log2.info("PureAndroidLocationMonitor.onStatusChanged(), provider=$provider, status=$status")
        }

    }

    private var running: Boolean = false

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    override fun onHighAccuracyChanged() {
        // The provider set and update interval depend on accuracy, so updates are stopped and
        // requested again; nothing happens when not running.
        restartLocationUpdates()
    }

    override fun onActivate() {
        // Nothing to do
    }

    override fun onStartMonitoring() {
        startLocationUpdates2()
    }

    override fun onStopMonitoring() {
        if (!running) return

        stopLocationUpdates2()
    }

    override fun newTask(): LocationTask {
        return object : LocationTask() {
            override fun doStart() {

                if (!PermissionUtils.isGranted()) {
                    errorFinish(RsError("error", Strings.localize("Permission required")))
                    return
                }

                // The passive and network providers are always asked; GPS joins only when some
                // request needs high accuracy.
                val filter = ArrayList<String>()
                filter.clear()
                filter.add(LocationManager.PASSIVE_PROVIDER)
                filter.add(LocationManager.NETWORK_PROVIDER)
                if (hasHighAccuracyRequests()) {
                    filter.add(LocationManager.GPS_PROVIDER)
                }

                var best: LocationFix? = null
                for (provider in filter) {
                    val platformLocation = locationManager.getLastKnownLocation(provider)
                    var fix: LocationFix? = null
                    if (platformLocation != null) {
                        fix = LocationFix(platformLocation)
                        // The fix is kept only when it is better than the best one found so far.
                        if (!isBetterLocation(fix, best)) {
                            fix = null
                        }
                    }
                    if (fix != null) {
                        best = fix
                    }
                }
                // Only the best last known location is reported, or null when no provider has one.
                reportFix(best)

                done()
            }
        }
    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     *
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     */
    fun isBetterLocation(location: LocationFix, currentBestLocation: LocationFix?): Boolean {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            Log2.info("currentBestLocation is null")
            return true
        }

        // Check whether the new location fix is newer or older
        val timeDelta = location.time - currentBestLocation.time
        // Two minutes of difference is not enough here; only a gap of more than 600000 ms (ten
        // minutes) lets time alone decide, in either direction.
        val isSignificantlyNewer = timeDelta > 600000L
        val isSignificantlyOlder = timeDelta < -600000L
        val isNewer = timeDelta > 0

        // If it's been more than ten minutes since the current location, use the new location
        if (isSignificantlyNewer) {
            Log2.info("significantlyNewer")
            return true
            // If the new location is more than ten minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            Log2.info("significantlyOlder")
            return false
        }

        // Check whether the new location fix is more or less accurate
        val accuracyDelta = location.accuracy - currentBestLocation.accuracy
        // Any new fix with accuracy under 500 never counts as less or more accurate, so among good
        // fixes only time and provider decide.
        val isLessAccurate = (accuracyDelta > 0) && !(location.accuracy < 500)
        val isMoreAccurate = (accuracyDelta < 0) && !(location.accuracy < 500)
        // With accuracy 800 against an old 550, the delta is 250, over 200, so the new fix is
        // significantly less accurate.
        val isSignificantlyLessAccurate = (accuracyDelta > 200) && !(location.accuracy < 500)

        // Check if the old and new location are from the same provider
        val isFromSameProvider = location.location.provider == currentBestLocation.location.provider

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            Log2.info("moreAccurate")
            return true
        } else if (isNewer && !isLessAccurate) {
            Log2.info("newer and NOT lessAccurate")
            return true
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            Log2.info("newer and NOT significantlyLessAccurate and sameProvider")
            return true
        }

        Log2.info("else")

        return false
    }


    private fun startLocationUpdates2() {
        if (!PermissionUtils.isGranted()) {
            val e = RsError("error", Strings.localize("Permission required"))
            Log2.info("startLocationUpdates(), error=$e")
            dispatchError(e)
            return
        }

        // Starting twice is an error; restartLocationUpdates and onStopMonitoring check running
        // first to avoid this throw.
        if (running) throw IllegalStateException("location updates already running")

        // The flag is set before any request, so a failed request below still leaves running true
        // and stop can later remove the listener.
        running = true

        val criteria = Criteria()

        var minTimeSec: Long
        if (hasHighAccuracyRequests()) {
            criteria.accuracy = Criteria.ACCURACY_FINE
            // Despite the name this value is in milliseconds: 5000 is five seconds, and the coarse
            // case below is 300000, five minutes.
            minTimeSec = 5000L
        } else {
            criteria.accuracy = Criteria.ACCURACY_COARSE
            minTimeSec = 5 * 60 * 1000L
        }
        var minDistanceMeters = 500f

        // Verbose logging asks for every update with no time or distance filter.
        if (verboseLogging) {
            minTimeSec = 0
            minDistanceMeters = 0f
        }

        // Dividing by 1000 logs whole seconds, so 5000 shows as 5.
        Log2.info("startLocationUpdates(), minTimeSec=${minTimeSec / 1000}, minDistanceMeters=$minDistanceMeters, criteria.accuracy=${criteria.accuracy}")

        try {
            if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, minTimeSec, minDistanceMeters, locationListener)
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeSec, minDistanceMeters, locationListener)
            }
            if (hasHighAccuracyRequests()) {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeSec, minDistanceMeters, locationListener)
                }
            }
        } catch (e: IllegalStateException) {
            CrashReporting.setIntKey("criteria.accuracy", criteria.accuracy)
            CrashReporting.recordException(e)
        }
    }

    private fun restartLocationUpdates() {
        // Stop must come first, since start throws while running is still true.
        if (running) {
            stopLocationUpdates2()
            startLocationUpdates2()
        }
    }

    private fun stopLocationUpdates2() {
        Log2.info("stopLocationUpdates()")
        if (!running) throw IllegalStateException("location updates are not running")
        running = false
        // One listener serves all providers, so this removes every request at once.
        locationManager.removeUpdates(locationListener)
    }

}

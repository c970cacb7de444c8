/*
 * Feeds positions from the fused location provider into the LocationMonitor base class in two
 * ways: one-shot tasks that read the cached last known location, and continuous updates delivered
 * to a single LocationCallback on the main looper. The start and stop methods flip isRunning and
 * must alternate, because each throws when called in the wrong state. The request is rebuilt from
 * the logging flags and the current high-accuracy demand each time updates start. Because of that,
 * a change in accuracy demand restarts any running subscription.
 */
package location2

import android.content.Context
import android.os.Looper
import app.flags.AppBuildInfo
import app.time.TimeUtils
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import java.util.Date
import location.monitor.LocationFix
import location.monitor.LocationMonitor
import location.monitor.LocationTask
import app.core.DebugFlags
import i18n.Strings
import rs.lib.mp.RsError
import v4.Logger

class GoogleLocationMonitor(context: Context) : LocationMonitor() {
    private val context: Context

    private val client: FusedLocationProviderClient
    private var task: Task<Void>? = null
    /**
     * True from the moment start begins until stop runs; restart, onHighAccuracyChanged and
     * onStopMonitoring check it so that start and stop never throw.
     */
    private var isRunning = false
    override fun onActivate() {
    }

    override fun newTask(): LocationTask {
        return object : LocationTask() {
            /**
             * Resolves from the provider's cached last known location rather than waiting for a
             * new fix. A successful lookup with nothing cached still ends through done, with a
             * null fix.
             */
            override fun doStart() {
                if (this.isCancelled()) {
                    return
                }
                // Checked before any provider call, so a build with location disabled fails the
                // task without touching the client.
                if (!AppBuildInfo.Flags.isLocationEnabled()) {
                    this.errorFinish(RsError("error", Strings.get("Error")))
                    return
                }
                client.lastLocation.addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        errorFinish(RsError("error", Strings.get("Error")))
                        return@addOnCompleteListener
                    }
                    var fix: LocationFix? = null
                    if (task.result != null) {
                        val loc = task.result
                        fix = LocationFix(loc)
                    }
                    this.fix = fix
                    this.done()
                }
            }
        }
    }

    /**
     * Only a running subscription is rebuilt. When updates are stopped, the new demand takes
     * effect at the next onStartMonitoring, since createRequest reads it then.
     */
    override fun onHighAccuracyChanged() {
        if (this.isRunning) {
            this.restart()
        }
    }

    override fun onStartMonitoring() {
        start(createRequest())
    }

    override fun onStopMonitoring() {
        if (this.isRunning) {
            this.stop()
        }
    }

    /**
     * Chooses one of three profiles. Verbose logging asks for every update at high accuracy with
     * no time or distance limit. Pending high-accuracy requests give a 60 s interval, 30 s fastest
     * and 100 m. Otherwise it uses a 300 s interval, 120 s fastest (60000 × 2) and 500 m at
     * balanced power.
     */
    private fun createRequest(): LocationRequest {
        val locationRequest: LocationRequest = LocationRequest.create()
        val priority: Int
        val minDistanceMeters: Float
        val minTime: Long
        val fastestTime: Long
        if (verboseLogging) {
            minTime = 0L
            fastestTime = 0L
            minDistanceMeters = 0.0f
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        } else {
            if (hasHighAccuracyRequests()) {
                minTime = 60000L
                fastestTime = 30000L
                minDistanceMeters = 100.0f
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            } else {
                minTime = 300000L
                fastestTime = 60000L * 2
                minDistanceMeters = 500.0f
                priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            }
        }
        locationRequest.priority = priority
        if (debugLogging) {
            Logger.e("GoogleGeoLocationMonitor.setupLocationRequest(), minTime=" + minTime + ", minDistanceMeters=" + minDistanceMeters + ", priority=" + priority)
        }
        locationRequest.interval = minTime
        locationRequest.fastestInterval = fastestTime
        locationRequest.smallestDisplacement = minDistanceMeters
        return locationRequest
    }

    /**
     * Stopping only when running keeps stop's state check from throwing before the fresh request
     * is started.
     */
    private fun restart() {
        if (this.isRunning) {
            stop()
        }
        val request: LocationRequest = createRequest()
        start(request)
    }

    private fun start(request: LocationRequest) {
        if (this.isRunning) {
            throw IllegalStateException("location updates already running")
        }
        // Set before the request is made, so a second start throws even while the first request is
        // still pending; asynchronous failures arrive through failureListener instead.
        this.isRunning = true
        task = client.requestLocationUpdates(request, this.callback, Looper.getMainLooper())
        if (task != null) {
            task!!.addOnFailureListener(failureListener)
        }
    }

    private val failureListener: com.google.android.gms.tasks.OnFailureListener =
        com.google.android.gms.tasks.OnFailureListener { e -> this.onFailureLocationUpdates(e) }

    private fun stop() {
        if (!this.isRunning) {
            throw IllegalStateException("location updates are not running")
        }
        this.isRunning = false
        // Updates are removed only when a request task was stored, and the task is cleared so the
        // next start registers a new one.
        if (task != null) {
            client.removeLocationUpdates(callback)
            task = null
        }
    }

    private val callback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val locations = result.locations
            if (debugLogging) {
                Logger.e("Locations fix available, size=" + locations.size)
            }
            val n = locations.size
            for (i in 0 until n) {
                val location = locations[i]
                if (debugLogging) {
                    Logger.e("location, ${location.latitude}, ${location.longitude}, accuracy=${location.accuracy}, provider=${location.provider}, time=${TimeUtils.formatTime(location.time)}")
                }
            }
            // The loop above only logs. Only the newest location in the batch becomes a fix, and a
            // null one is dropped without calling updateFix.
            val bestLocation = result.lastLocation
            if (debugLogging) {
                Logger.e("GeoLocationManager.onLocationChanged()")
                Logger.e("bestLocation: " + bestLocation?.latitude + ", " + bestLocation?.longitude + ", accuracy=" + bestLocation?.accuracy + ", time=" + bestLocation?.let { Date(it.time) })
            }
            val fix = if (bestLocation != null) LocationFix(bestLocation) else null
            if (fix != null) updateFix(fix)
        }
    }

    /**
     * Every failure is dispatched to listeners as the same permission-required error. Before that,
     * it is reported with the status message for an ApiException, or with the plain exception
     * message otherwise.
     */
    private fun onFailureLocationUpdates(e: Exception) {
        if (e is ApiException) {
            DebugFlags.report("onFailureLocationUpdates, ApiException", e.getStatusMessage())
        } else {
            DebugFlags.report("onFailureLocationUpdates", e.message)
        }
        dispatchError(RsError("error", Strings.get("Permission required")))
    }

    init {
        this.context = context
        client = LocationServices.getFusedLocationProviderClient(context)
        val isServiceAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        // Play services that only need an update still count as usable
        this.isEnabled = isServiceAvailable == ConnectionResult.SUCCESS || isServiceAvailable == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
    }
}

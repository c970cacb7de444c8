/*
 * Runs first-launch location onboarding and fires result with true when it finishes. start()
 * begins geo detection when location is enabled and permission is already held, and begins an IP
 * lookup unless a cached IP result exists. A successful geo fix is saved as the first location and
 * ends the flow. When the geo path cannot deliver (permission denied, location disabled, or the
 * geo task finished), the IP result decides: a confirmation card if it is known, a loading card
 * while it is pending, or finishing when it failed. Fragments call back into onConfirmationOk,
 * onConfirmationNo and onExplanationNext.
 */
package app.ui.permission

import android.content.Context
import androidx.fragment.app.Fragment
import app.activity.BaseCardFragment
import app.activity.BaseHostActivity
import v4.AppContext
import v4.Logger
import app.core.Clock
import app.flags.AppBuildInfo
import app.image.Checks
import permissions.PermissionUtils
import app.startup.Host
import app.storage.PermissionCallback
import app.util2.AppInitializer
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task2 as Task
import rs.lib.mp.task.TaskEvent
import yo.activity.MainActivity
import yo.lib.mp.model.location.GeoLocationRequestTask
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask

class LocationOnboardingController(private val activity: BaseHostActivity) {
    /**
     * Fired with true once by finishOnboarding; stop() clears its listeners.
     */
    val result = EventDispatcher()

    private val locationManager = Host.model.locationManager
    private var ipTask: Task? = null
    /**
     * Non-null only while a geo request is pending; startGeoLocationDetection asserts it is null.
     */
    private var geoTask: GeoLocationRequestTask? = null
    private var geoLocationInfo: LocationInfo? = null
    /**
     * Blocks a second permission request until the callback returns.
     */
    private var permissionRequested: Boolean = false

    /**
     *  Detected by IP location info.
     */
    var detectedLocationInfo: LocationInfo? = null
        private set
    /**
     * Also set when location is disabled and whenever the geo task finishes, so it marks that only
     * the IP result can decide the flow.
     */
    private var permissionDenied: Boolean = false
    private val context: Context
    /**
     * Returns true if location detection process is started.
     *
     * @return true if the start method was called.
     */
    var isStarted: Boolean = false
        private set
    private var completed: Boolean = false

    /**
     * True once the onboarding has finished.
     */
    val isCompleted: Boolean
        get() = completed

    init {
        context = AppContext.get().context
    }

    private fun startGeoLocationDetection() {
        Logger.debug(TAG, "startGeoLocationDetection")

        Checks.assertNull(geoTask, "GeoTask allready initialized")
        val monitor = locationManager.geoLocationMonitor
        // High accuracy is released in the finish listener.
        monitor.requestHighAccuracy()
        val task = GeoLocationRequestTask(monitor)
        task.fastDetection = true
        // Fast detection with a 5000 ms limit bounds how long the loading card waits for a fix.
        task.timeoutMs = 5000
        task.onFinishSignal.addOnceListener(object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                onGeoLocationTaskFinished(task)
                monitor.releaseHighAccuracy()
            }
        })
        geoTask = task
        // Starting on a later main-thread cycle lets the caller finish its own state changes
        // first.
        Clock.mainThreadInstance().post { task.start() }
    }

    private fun startIpLocationDetection() {
        Logger.debug(TAG, "startIpLocationDetection")

        val task = locationManager.startIpLocationDetectTask()
        task.onFinishSignal.addOnceListener(object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                // A result delivered during start() would run before isStarted is set, so handling
                // is deferred until start() returns.
                if (!isStarted) {
                    // not started yet, handle the result on the next main thread cycle
                    Clock.mainThreadInstance().post { onIpLocationTaskFinished(task) }
                    return
                }

                onIpLocationTaskFinished(task)
            }
        })
        ipTask = task
    }

    private fun cancelGeoLocationTask() {
        // The finish listener is cleared after cancelling, so onGeoLocationTaskFinished does not
        // run for this task.
        val task = this.geoTask ?: return

        Logger.debug(TAG, "cancelGeoLocationTask")
        task.cancel()
        task.onFinishSignal.clear()
        this.geoTask = null
    }

    private fun continueWithIpLocation() {
        Logger.debug(TAG, "continueWithIpLocation")
        cancelGeoLocationTask()
        // Confirmation is shown only on MainActivity, because ConfirmationFragment takes its
        // controller from that activity.
        if (detectedLocationInfo != null && activity is MainActivity) {
            showConfirmationFragment()
            return
        }

        // With no IP task (the cached IP result was used), there is nothing left to wait for, so
        // the flow stays where it is.
        val ipTask = this.ipTask ?: return

        // A finished IP task with no detectedLocationInfo means the lookup failed, so onboarding
        // ends without a location.
        if (ipTask.isFinished) {
            finishOnboarding()
            return
        }
        // onIpLocationTaskFinished later resumes through continueIfDenied or finishIfDenied.
        showLoadingFragment()
    }

    private fun finishOnboarding() {
        completed = true
        result.fire(true)
    }

    private fun finishIfDenied() {
        // Acts only once the geo path is out and has produced no location.
        if (!permissionDenied) return
        if (geoLocationInfo == null) {
            finishOnboarding()
        }
    }

    private fun hasLocationPermission(): Boolean {
        return PermissionUtils.isGranted
    }

    private fun onGeoLocationPermissionDenied() {
        Logger.debug(TAG, "onGeoLocationPermissionDenied")
        permissionDenied = true
        continueWithIpLocation()
    }

    private fun onGeoLocationTaskFinished(task: GeoLocationRequestTask) {
        geoTask = null
        // Set on every outcome, so a later IP result goes straight on to confirmation or
        // finishing.
        permissionDenied = true
        Logger.debug(TAG, "onGeoLocationTaskFinished: cancelled=${task.isCancelled}, success=${task.isSuccess}")
        if (task.isCancelled) return // cancelled in stop() or continueWithIpLocation()

        if (!task.isSuccess) {
            continueWithIpLocation()
            return
        }
        // A successful task is expected to carry a location; otherwise this throws.
        val locationInfo = task.locationInfo ?: throw NullPointerException("locationInfo is null")
        geoLocationInfo = locationInfo

        Logger.debug(TAG, "onGeoLocationTaskFinished: locationId=${locationInfo.id}")

        // The geo fix becomes the first location and ends the flow; the IP result is no longer
        // used.
        locationManager.addFirstAutoDetectedLocation(locationInfo)
        locationManager.apply()
        finishOnboarding()
    }

    private fun onIpLocationTaskFinished(task: LocationInfoDownloadTask) {
        Logger.debug(TAG, "onIpLocationTaskFinished: cancelled=${task.isCancelled}, success=${task.isSuccess}")
        if (task.isCancelled) return
        // On failure, onboarding ends only if geo is also out; otherwise the geo path decides.
        if (!task.isSuccess || task.info == null) {
            finishIfDenied()
            return
        }
        val info = task.info ?: return
        // Stored even while geo is still running, so a later geo failure can offer this location
        // through continueWithIpLocation.
        detectedLocationInfo = info
        Logger.debugFormat(TAG, "onIpLocationDetected: %s", info.id)
        continueIfDenied()
    }

    private fun continueIfDenied() {
        if (!permissionDenied) return
        if (geoLocationInfo == null) {
            continueWithIpLocation()
        }
    }

    /**
     * Requests location permissions.
     */
    private fun requestLocationPermission() {
        (activity as MainActivity).permissionHelper
            .requestPermissionsWithCallback(
                22, PermissionUtils.locationPermissions,
                object : PermissionCallback() {
                    override fun onResult(grantResults: IntArray) {
                        permissionRequested = false
                        // An empty result array is ignored, leaving the current card in place
                        // while allowing a new request.
                        if (grantResults.size == 0) {
                            return
                        }
                        onGeoLocationPermissionResult(grantResults)
                    }
                })
    }

    private fun showLoadingFragment() {
        val fragment = LoadingFragment()
        showFragment(fragment)
    }

    private fun showConfirmationFragment() {
        val fragment = ConfirmationFragment()
        showFragment(fragment)
    }

    private fun showFragment(fragment: BaseCardFragment) {
        Logger.debug(TAG, "showOnboardingFragment: ${fragment.getLogTag()}")

        this.activity.replaceFragmentAnimated(fragment)
    }

    fun start() {
        Logger.debug(TAG, "start")

        Checks.assertFalse(isStarted, "Already started")

        AppInitializer.flushLogs()

        // With location enabled but permission not held, neither path is started here; the
        // explanation card and onExplanationNext drive the request.
        if (AppBuildInfo.Flags.isLocationEnabled()) {
            if (hasLocationPermission()) {
                locationManager.isGeoLocationOn = true
                startGeoLocationDetection()
            }
        } else {
            // With location services off no position can be had, so the IP result alone decides.
            permissionDenied = true
        }

        // Start IP location detection.
        val ipLocationInfo = locationManager.ipLocationInfo
        if (ipLocationInfo == null) {
            startIpLocationDetection()
        } else {
            // A cached IP result skips the lookup; its locationId must be non-null.
            detectedLocationInfo = LocationInfoCollection.get(checkNotNull(ipLocationInfo.locationId))
        }

        // Set last, so IP results that arrive during start() are deferred by
        // startIpLocationDetection.
        isStarted = true
    }

    /**
     * Stops the controller
     */
    fun stop() {
        // Listeners are removed first, so cancelling the tasks cannot finish onboarding.
        result.clear()
        if (ipTask != null) {
            ipTask!!.cancel()
            ipTask!!.onFinishSignal.clear()
        }
        cancelGeoLocationTask()
    }

    fun createExplanationFragment(): Fragment {
        return LocationExplanationFragment()
    }

    fun onExplanationNext() {
        Logger.debug(TAG, "onExplanationNext")

        if (permissionRequested) {
            // a request is already in progress
            return
        }

        permissionRequested = true
        requestLocationPermission()
    }

    /**
     * Handles the result of the location permission request.
     *
     * @param grantResults results of the permission request
     */
    fun onGeoLocationPermissionResult(grantResults: IntArray) {
        Logger.debug(TAG, "onGeoLocationPermissionResult: result=${grantResults.joinToString(", ")}")
        if (!PermissionUtils.allGranted(grantResults)) {
            onGeoLocationPermissionDenied()
            return
        }

        // The loading card stays up until the geo task finishes or the IP result takes over.
        showLoadingFragment()

        locationManager.isGeoLocationOn = true
        locationManager.apply()
        startGeoLocationDetection()
    }

    fun onConfirmationOk() {
        Logger.debug(TAG, "onConfirmationOk")
        val ipLocation = detectedLocationInfo
        if (ipLocation != null) {
            // Geo detection is turned off, because the user chose the IP location instead.
            locationManager.isGeoLocationOn = false
            locationManager.addFirstAutoDetectedLocation(ipLocation)
            locationManager.apply()
        }
        finishOnboarding()
    }

    fun onConfirmationNo() {
        Logger.debug(TAG, "onConfirmationNoK")
        finishOnboarding()
    }

    fun onBackPressed(): Boolean {
        // Returns false before start or after completion, so the caller handles back itself.
        if (!isStarted || isCompleted) return false

        val current = activity.currentFragment as BaseCardFragment
        Logger.debug(TAG, "onBackPressed: ${current.getLogTag()}")

        // Back does the same as the card's forward action; other fragment types are consumed with
        // no action.
        when (current) {
            is LocationExplanationFragment -> onExplanationNext()

            is ConfirmationFragment -> onConfirmationNo()

            is LoadingFragment -> if (detectedLocationInfo != null) {
                // The IP result is known, so this switches to the confirmation card and cancels
                // any pending geo task.
                continueWithIpLocation()
            } else {
                finishOnboarding()
            }
        }
        return true
    }

    companion object {
        private const val TAG = "LocationOnboardingController"
    }
}

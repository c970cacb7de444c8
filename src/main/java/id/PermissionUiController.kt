/*
 * Runs Android runtime permission requests for an Activity or a Fragment and routes each result to
 * a callback keyed by request code. A default callback is registered once per code and reused for
 * every request. A one-shot callback serves a single pending request and is removed when its
 * result arrives. The host must forward onRequestPermissionsResult here. After release,
 * getActivity throws.
 */
package id

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.util.SparseArray
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.android.DeviceUtils
import app.storage.PermissionCallback
import app.telemetry.Analytics
import v4.Logger
import yo.lib.mp.model.YoModel

class PermissionUiController {
	/**
	 * A code can hold both kinds of entry only if the one-shot callback was stored first, because
	 * registering a default checks both maps.
	 */
	private val defaultCallbacks = SparseArray<PermissionCallback>()
	private var callbacks = SparseArray<PermissionCallback>()
	private var activity: Activity? = null
	private var fragment: Fragment? = null

	constructor(activity: Activity) {
		this.activity = activity
	}

	constructor(fragment: Fragment) {
		this.fragment = fragment
	}

	private fun putCallback(requestCode: Int, callback: PermissionCallback) {
		check(!hasCallback(requestCode)) { "Permission is already being requested on this code, requestCode=$requestCode" }
		callbacks.put(requestCode, callback)
	}

	fun release() {
		fragment = null
		activity = null
		callbacks.clear()
		defaultCallbacks.clear()
	}

	/**
	 * Prefers the activity given to the constructor and otherwise uses the fragment's.
	 * requireActivity throws if the fragment is detached, and once release has run both are null
	 * and checkNotNull throws.
	 */
	fun getActivity(): Activity {
		var activity = activity
		if (activity == null) {
			activity = fragment?.requireActivity()
			checkNotNull(activity)
		}
		return activity
	}

	/** A request on this code is waiting for its result. */
	fun isRequestPending(requestCode: Int): Boolean = hasCallback(requestCode)

	/** The code has a callback of its own for every request. */
	fun isRegistered(requestCode: Int): Boolean = hasDefaultCallback(requestCode)

	fun register(requestCode: Int, permissionCallback: PermissionCallback?) = registerDefaultCallback(requestCode, permissionCallback)

	fun request(requestCode: Int, permissions: Array<String>) = requestPermissions(requestCode, permissions)

	fun dispose() = release()

	fun hasDefaultCallback(requestCode: Int): Boolean {
		return defaultCallbacks.get(requestCode) != null
	}

	fun hasCallback(requestCode: Int): Boolean {
		return callbacks.get(requestCode) != null
	}

	fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<String>,
		grantResults: IntArray
	) {
		Logger.debug(TAG, "onRequestPermissionsResult: code=%d", requestCode)
		if (permissions.isNotEmpty()) {
			var granted = false
			var hasLocation = false
			// Example: fine denied but coarse granted gives granted true and logs
			// geo_location_access_allowed. Other permissions in the same request are not counted.
			for ((i, p) in permissions.withIndex()) {
				if (p == Manifest.permission.ACCESS_FINE_LOCATION || p == Manifest.permission.ACCESS_COARSE_LOCATION) {
					// Location counts as granted if any location permission was granted
					granted = granted || grantResults[i] == PackageManager.PERMISSION_GRANTED
					hasLocation = true
				}
			}

			if (hasLocation) {
				Analytics.instance.logEvent(if (granted) "geo_location_access_allowed" else "geo_location_access_denied", null)
				// A granted location permission is the location service's permission change, which
				// lets geolocation watching start.
				if (granted) YoModel.locationManager.geoLocationMonitor.locationService.permissionEvents.dispatch()
			}
		}

		// Runs even when permissions is empty, so a result with no permissions still reaches its
		// callback.
		val defaultCallback = defaultCallbacks[requestCode]
		val callback = callbacks[requestCode]
		check(!(callback == null && defaultCallback == null)) { "callback not found for code, requestCode=$requestCode" }

		var handler = defaultCallback
		// A pending one-shot callback takes precedence over the default and is removed, so the
		// code can be requested again. With neither present, the check above throws.
		if (callback != null) {
			callbacks.remove(requestCode)
			handler = callback
		}

		handler!!.onResult(grantResults)
	}

	fun registerDefaultCallback(requestCode: Int, permissionCallback: PermissionCallback?) {
		// Both checks throw IllegalArgumentException, so a code with a request still pending
		// cannot be registered.
		require(defaultCallbacks[requestCode] == null) { "Default callback already registered for $requestCode" }
		require(callbacks[requestCode] == null) { "Callback already registered for $requestCode" }
		defaultCallbacks.put(requestCode, permissionCallback)
	}

	fun requestPermissions(requestCode: Int, permissions: Array<String>) {
		Logger.debug(TAG, "requestPermissions: code=%d, perm=%s", requestCode, permissions.contentToString())
		// Only codes registered with a default callback can use this method, and any other code
		// throws IllegalStateException.
		val defaultCallback = defaultCallbacks[requestCode] ?: error("No default callback for request code ${requestCode}")
		requestPermissionsWithCallback(requestCode, permissions, defaultCallback)
	}

	fun requestPermissionsWithCallback(
		requestCode: Int,
		permissions: Array<String>,
		callback: PermissionCallback
	) {
		Logger.debug(TAG, "requestPermissions: code=%d, perm=%s", requestCode, permissions.contentToString())
		// Filled from the current permission state, so if every permission is already granted, the
		// callback runs right away and the system is never asked. An empty permissions array
		// counts as all granted.
		val grantResults = IntArray(permissions.size)
		var isAllGranted = true

		permissions.forEachIndexed { i, it ->
			grantResults[i] = ContextCompat.checkSelfPermission(getActivity(), it)
			isAllGranted = isAllGranted && grantResults[i] == PackageManager.PERMISSION_GRANTED
		}

		if (isAllGranted) {
			callback.onResult(grantResults)
		}
		else {
			// When the code has a default, the given callback is not stored and the result will
			// reach the default instead. Otherwise putCallback throws if a request on this code is
			// still pending.
			if (!hasDefaultCallback(requestCode)) {
				putCallback(requestCode, callback)
			}

			// Once asked, a refusal without a rationale counts as permanent.
			DeviceUtils.onPermissionsRequested(getActivity(), permissions)
			// Each constructor sets exactly one of fragment and activity, so only one of these two
			// calls sends the request.
			fragment?.requestPermissions(permissions, requestCode)
			activity?.requestPermissions(permissions, requestCode)
		}
	}

	companion object {
		private const val TAG = "PermissionUiController"
	}
}

package permissions

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.core.ActivityProvider

/** The location permissions: what to ask for, whether they are granted, and reading request results. */
object PermissionUtils {

    @JvmField
    val instance: PermissionUtils = this

    /** The permissions asked for when the app wants the device location. */
    @get:JvmName("locationPermissionsArray")
    val locationPermissions: Array<String>
        get() = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    @JvmStatic
    fun locationPermissions(): Array<String> = locationPermissions

    @JvmStatic
    fun getLocationPermissions(): Array<String> = locationPermissions

    /** True when the app holds a location permission (fine or coarse). */
    @get:JvmName("isGrantedValue")
    val isGranted: Boolean
        get() {
            val context = ActivityProvider.getContext()
            return locationPermissions.any {
                ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
            }
        }

    fun isGranted(): Boolean = isGranted

    @JvmStatic
    fun isLocationGranted(): Boolean = isGranted

    @JvmStatic
    fun isLocationPermissionGranted(): Boolean = isGranted

    /** True when a device policy has revoked the location permissions, so the app may not ask for them. */
    @JvmStatic
    fun isBlocked(): Boolean {
        val context = ActivityProvider.getContext()
        val pm = context.packageManager
        return locationPermissions.all { pm.isPermissionRevokedByPolicy(it, context.packageName) }
    }

    /** True when there are results and every one is a grant. */
    @JvmStatic
    fun isAllGranted(grantResults: IntArray): Boolean =
        grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }

    @JvmStatic
    fun allGranted(grantResults: IntArray): Boolean = isAllGranted(grantResults)

    @JvmStatic
    fun areAllGranted(grantResults: IntArray): Boolean = isAllGranted(grantResults)

    @JvmStatic
    fun anyGranted(grantResults: IntArray): Boolean = grantResults.any { it == PackageManager.PERMISSION_GRANTED }
}

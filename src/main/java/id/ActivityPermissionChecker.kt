/*
 * Answers permission checks against an Activity that is held only weakly, mapping each Permission
 * to its manifest string. Building result tokens is left to the delegate policy.
 */
package id

import android.app.Activity
import app.android.DeviceUtils
import app.storage.Permission
import app.storage.PermissionPolicy
import app.storage.PermissionToken
import g5.PermissionHelper
import id.ContextPermissionChecker.Companion.toManifestPermission
import java.lang.ref.WeakReference

class ActivityPermissionChecker(
	activity: Activity,
	private val delegate: PermissionPolicy,
) : PermissionPolicy() {
	private val activityRef = WeakReference(activity)

	/**
	 * Throws once the activity has been collected, so each check needs the activity to still be
	 * alive.
	 */
	private val activity: Activity
		get() = checkNotNull(activityRef.get())

	override fun isGranted(permission: Permission): Boolean {
		return PermissionHelper.hasPermission(activity, permission.toManifestPermission())
	}

	override fun shouldShowRationale(permission: Permission): Boolean {
		return DeviceUtils.isPermissionPermanentlyDenied(activity, permission.toManifestPermission())
	}

	override fun createResultChecker(): PermissionToken {
		return delegate.createResultChecker()
	}
}

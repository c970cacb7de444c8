/*
 * Checks permissions from a Context: storage through its manifest string, location through
 * PermissionUtils. The companion maps each Permission to a manifest string, and
 * ActivityPermissionChecker imports that mapping. Result tokens accept a request only when every
 * grant result is granted.
 */
package id

import android.Manifest
import android.app.Activity
import android.content.Context
import app.android.DeviceUtils
import app.storage.Permission
import app.storage.PermissionPolicy
import app.storage.PermissionToken
import permissions.PermissionUtils
import g5.PermissionHelper

class ContextPermissionChecker(private val context: Context) : PermissionPolicy() {

	override fun isGranted(permission: Permission): Boolean {
		// The when has no else branch, so every Permission constant must be covered and a new one
		// will not compile until it is added here.
		return when (permission) {
			Permission.STORAGE -> {
				PermissionHelper.hasPermission(context, permission.toManifestPermission())
			}
			Permission.LOCATION -> {
				PermissionUtils.isLocationGranted()
			}
		}
	}

	override fun shouldShowRationale(permission: Permission): Boolean {
		// Needs an Activity: built from any other Context, this cast throws ClassCastException.
		return DeviceUtils.isPermissionPermanentlyDenied(context as Activity, permission.toManifestPermission())
	}

	override fun createResultChecker(): PermissionToken {
		return PermissionGrantChecker()
	}

	private class PermissionGrantChecker : PermissionToken() {
		override fun isGrantedResult(grantResults: IntArray): Boolean {
			return PermissionUtils.areAllGranted(grantResults)
		}
	}

	companion object {
		/**
		 * A new permission needs a manifest string here as well as a branch in isGranted.
		 */
		fun Permission.toManifestPermission(): String {
			return when (this) {
				Permission.STORAGE -> Manifest.permission.WRITE_EXTERNAL_STORAGE
				Permission.LOCATION -> Manifest.permission.ACCESS_FINE_LOCATION
			}
		}
	}
}

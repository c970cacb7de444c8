/*
 * Wraps a native skeleton pointer: each method passes the stored cptr to the native spine API, and
 * isNull is fixed at construction by whether that pointer is zero.
 */
package rs.lib.mp.spine

import app.core.FlagSimulator
import rs.lib.mp.pixi.MpPixiRenderer

class SpineSkeleton(cptr: Long, renderer: MpPixiRenderer) {
	val cptr: Long = cptr
	val isNull: Boolean = cptr == 0L
	val renderer: MpPixiRenderer = renderer

	val skin: String
		get() {
			// A null from native code becomes an empty string, and setSkeleton passes that value
			// back to setSkin.
			return FlagSimulator.nativeBridge.getSpine().skeletonGetSkin(cptr) ?: ""
		}

	fun setAttachment(slotName: String, attachmentName: String) {
		FlagSimulator.nativeBridge.getSpine().skeletonSetAttachment(cptr, slotName, attachmentName)
	}

	fun setScaleX(scale: Float) {
		FlagSimulator.nativeBridge.getSpine().skeletonSetScaleX(cptr, scale)
	}

	fun setScaleY(scale: Float) {
		FlagSimulator.nativeBridge.getSpine().skeletonSetScaleY(cptr, scale)
	}

	fun setSkin(skinName: String) {
		FlagSimulator.nativeBridge.getSpine().skeletonSetSkin(cptr, skinName)
	}

	fun setToSetupPose() {
		FlagSimulator.nativeBridge.getSpine().skeletonSetToSetupPose(cptr)
	}
}

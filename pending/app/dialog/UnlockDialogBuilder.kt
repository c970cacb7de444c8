package app.dialog

import android.app.Activity
import android.app.AlertDialog
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import i18n.Strings
import app.core.Log2
import rs.lib.mp.event.EventDispatcher2
import store.UnlockDialog
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.ui.AndroidImages

/**
 * Wraps UnlockDialog and forwards its action and dismiss to purchaseEvent and cancelEvent.
 */
class UnlockDialogBuilder(private val activity: Activity) {
	@JvmField
	val cancelEvent = EventDispatcher2()
	@JvmField
	val purchaseEvent = EventDispatcher2()
	private val dialogFactory = UnlockDialog(activity, -1)

	init {
		dialogFactory.setActionCallback {
			purchaseEvent.dispatch()
		}
		// After dispatching cancel, both dispatchers drop all listeners, so one builder serves
		// listeners for a single dialog showing.
		dialogFactory.setDismissCallback {
			cancelEvent.dispatch()
			cancelEvent.removeAll()
			purchaseEvent.removeAll()
		}
	}

	fun buildDialog(landscapeId: String): AlertDialog {
		Log2.log("UnlockDialog", "buildForLandscapeId $landscapeId")
		var title = Strings.translate("Get Full Version")
		var icon: Drawable? = null

		var isPlugin = false
		// An unknown landscape id falls back to the generic full-version title and no icon.
		LandscapeInfoCollection.getOrNull(landscapeId)?.let {
			// Only premium plugin landscapes with a manifest get a named title and cover icon;
			// name and coverId must then be non-null.
			if (it.hasManifest && it.isPremium() && it.manifest.type == "plugin") {
				isPlugin = true
				val manifest = it.manifest
				val landscapeName = checkNotNull(it.manifest.name)
				title = "${Strings.translate("Landscape")} - ${Strings.translate(landscapeName)}"
				icon = ContextCompat.getDrawable(activity, AndroidImages.get(checkNotNull(manifest.coverId)))
			}
		}

		var message = Strings.translate("All the landscapes available in Full Version of YoWindow")
		if (isPlugin) {
			// Plugins get the trial-over sentence prepended to the generic message.
			message = "${Strings.translate("Time trial is over.")} $message"
		}

		return dialogFactory.buildDialog(
			title = title,
			message = message,
			buttonText = Strings.translate("Unlock landscape"),
			bitmap = icon
		)
	}
}

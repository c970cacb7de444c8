/*
 * Builds the implicit intents that open the full version offer and the landscape picker, and
 * copies an organizer result into intent extras. Each method creates or fills one Intent and keeps
 * no state.
 */
package app.base2

import android.content.Context
import android.content.Intent
import app.resources2.StringIds
import yo.lib.mp.model.ui.PritaVanResult

object LandscapeIntents {
    @JvmStatic
    fun fullVersionOfferIntent(
        context: Context,
        pageIndex: Int,
        saleMode: Boolean,
        reminder: Boolean,
    ): Intent {
        val intent = Intent("yo.lib.mp.ui.ACTION_SHOW_FULL_VERSION_OFFER")
        // A boolean resource chooses between the large-screen and normal-screen category, so which
        // handler matches depends on the device's resource configuration.
        if (context.resources.getBoolean(StringIds.string03)) {
            intent.addCategory("yo.lib.mp.ui.category.LARGE_SCREEN")
        } else {
            intent.addCategory("yo.lib.mp.ui.category.NORMAL_SCREEN")
        }
        // Receivers must read these three extras under these exact keys.
        intent.putExtra("pageIndex", pageIndex)
        intent.putExtra("saleMode", saleMode)
        intent.putExtra("reminder", reminder)
        return intent
    }

    @JvmStatic
    fun landscapePickIntent(resolvedLandscapeId: String): Intent {
        val intent = Intent("yo.lib.mp.ui.ACTION_PICK_LANDSCAPE")
        // The landscape id travels under the key resolvedLocationId, next to a flag that puts the
        // picker in selection mode.
        intent.putExtra("resolvedLocationId", resolvedLandscapeId)
        intent.putExtra("extra_landscape_selection_mode", true)
        return intent
    }

    /** Writes the organizer's result into [intent]'s extras, one extra per result field, under the field's name. */
    @JvmStatic
    fun putResultExtras(result: yo.lib.mp.model.ui.PritaVanResult, intent: Intent) {
        // Keys are the literal field names, so readers must use the same strings; the intent is
        // changed in place rather than returned.
        intent.putExtra("resultCode", result.resultCode)
        intent.putExtra("selectedLandscapeId", result.selectedLandscapeId)
        intent.putExtra("landscapeId", result.landscapeId)
        intent.putExtra("landscapeName", result.landscapeName)
        intent.putExtra("isLandscapeModified", result.isLandscapeModified)
        intent.putExtra("isLandscapeUnlocked", result.isLandscapeUnlocked)
        intent.putExtra("isLandscapeCreated", result.isLandscapeCreated)
        intent.putExtra("isInvalidated", result.isInvalidated)
        intent.putExtra("surpriseId", result.surpriseId)
        intent.putExtra("geoLandscapeBinding", result.geoLandscapeBinding)
        intent.putExtra("isGalleryAndCameraButtonsDiscovery", result.isGalleryAndCameraButtonsDiscovery)
    }
}

/*
 * Presents On and Off actions in one check set and stores the picked one in
 * GeneralOptions.toShowWaterInPhotoLandscapes. The current option value decides which action
 * starts checked, and the step title comes from the "Water" string.
 */
package app.settings2

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import i18n.Strings
import yo.lib.mp.model.options.GeneralOptions

/**
 * Toggles showing water in photo landscapes.
 */
@SuppressLint("NewApi")
class WaterPhotoTvFragment: TvGuidedStepFragment() {

    override fun addOptionActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        val enabled = GeneralOptions.toShowWaterInPhotoLandscapes
        val onAction = GuidedAction.Builder()
            .id(0)
            .title(Strings.get("On"))
            .checkSetId(1)
            .build()
        // The checked states mirror each other, so exactly one action starts checked.
        onAction.setChecked(enabled)
        actions.add(onAction)

        val offAction = GuidedAction.Builder()
            .id(1)
            .title(Strings.get("Off"))
            .checkSetId(1)
            .build()
        offAction.setChecked(!enabled)
        actions.add(offAction)
    }

    override fun createGuidanceInfo(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        return GuidanceStylist.Guidance(Strings.get("Water"),null, null, null)
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        val id = action.id.toInt()
        // Id 0 enables the option, and id 1, the Off action, disables it.
        val enabled = id == 0
        GeneralOptions.toShowWaterInPhotoLandscapes = enabled
        super.onGuidedActionClicked(action)
    }

    override fun hasSettingsButton(): Boolean {
        return false
    }
}

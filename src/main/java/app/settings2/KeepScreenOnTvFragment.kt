/*
 * Shows an On/Off choice for keeping the TV screen on and writes the picked value back to
 * GeneralOptions.keepTvScreenOn when an action is clicked. Both actions share check set 1, so
 * leanback treats them as one radio group.
 */
package app.settings2

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import i18n.Strings
import yo.lib.mp.model.options.GeneralOptions

@SuppressLint("NewApi")
class KeepScreenOnTvFragment: TvGuidedStepFragment() {

    override fun addOptionActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        val enabled = GeneralOptions.keepTvScreenOn
        val onAction = GuidedAction.Builder()
            .id(0)
            .title(Strings.get("On"))
            .checkSetId(1)
            .build()
        // The stored option decides which action starts checked. The two values mirror each other,
        // so exactly one is checked.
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
        return GuidanceStylist.Guidance(Strings.get("Disable screensaver"),null, null, null)
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        val id = action.id.toInt()
        // Action id 0 is On. Any other id, here only 1, turns the option off.
        val enabled = id == 0
        GeneralOptions.keepTvScreenOn = enabled
        super.onGuidedActionClicked(action)
    }

    override fun hasSettingsButton(): Boolean {
        return false
    }
}

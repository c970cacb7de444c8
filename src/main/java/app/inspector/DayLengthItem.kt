/*
 * Pairs the "[dayLength]" text field, looked up once through inspector, with the moment model's
 * formatted day length as target id.
 */
package app.inspector

import app.text2.TextField
import yo.lib.mp.model.location.moment.MomentModelUtil

class DayLengthItem : ViewRenderer() {
    private val labelLazy = lazy { inspector.findTextField("[dayLength]") }

    override fun getTargetId(): String = MomentModelUtil.formatDayLength(inspector.momentModel)
    override fun getView2(): TextField = labelLazy.value
}

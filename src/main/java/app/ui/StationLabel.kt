/*
 * Builds a "Weather station: <id> <name>" label with the id in bold, leaving the id out when it is
 * null or equal to the name.
 */
package app.ui

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import i18n.Strings
import yo.lib.mp.model.location.StationInfo

fun buildStationLabel(stationInfo: StationInfo): CharSequence {
    val stationName = stationInfo.name
    val stationId = stationInfo.simpleId
    val sb = SpannableStringBuilder()
    sb.append(stationName)
    if (stationId != null && stationName != stationId) {
        sb.insert(0, stationId + " ")
        sb.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            stationId.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
    // Inserting at index 0 shifts the bold span along with its text, so the span stays on the id.
    sb.insert(0, Strings.get("Weather station") + ": ")
    return sb
}

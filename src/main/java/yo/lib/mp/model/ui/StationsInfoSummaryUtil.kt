/*
 * Builds a label such as "Weather station: KJFK Airport". The simple id is placed before the name
 * only when it is present and differs from the name.
 */
package yo.lib.mp.model.ui

import i18n.Strings
import yo.lib.mp.model.location.StationInfo

object StationsInfoSummaryUtil {

	fun buildStationSummary(stationInfo: StationInfo): String {
		val builder = StringBuilder()
		builder.append(stationInfo.name)

		val simpleId = stationInfo.simpleId
		if (simpleId != null && stationInfo.name != simpleId) {
			// Because both parts are inserted at the front, the final order is prefix, then id,
			// then name.
			builder.insert(0, simpleId + " ")
		}
		builder.insert(0, Strings.translate("Weather station") + ": ")

		return builder.toString()
	}
}

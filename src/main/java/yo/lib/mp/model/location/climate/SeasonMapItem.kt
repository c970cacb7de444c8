/*
 * Holds one season-map entry as a millisecond date and a season id. toString writes it back in the
 * "month.day:seasonId" form that SeasonMap.parse reads, and omits the date part when the date is
 * 0.
 */
package yo.lib.mp.model.location.climate

import rs.lib.mp.time.Moment
import app.time.TimeUtils

class SeasonMapItem {
    var date: Long
    var seasonId: String

    constructor(item: SeasonMapItem) {
        this.date = item.date;
        this.seasonId = item.seasonId;
    }

    constructor(date: Long, seasonId: String) {
        this.date = date
        this.seasonId = seasonId
    }

    private fun formatDate(clock: Long): String {
        return "" + Moment.padNumber(1 + TimeUtils.month(clock)) + "." + Moment.padNumber(TimeUtils.dayOfMonth(clock))
    }

    override fun toString(): String {
        return ((if (this.date != 0L) (formatDate(this.date).toString() + ":") else "")).toString() + this.seasonId
    }
}

/*
 * Parses text of "/"-separated "month.day:seasonId" tokens into an ordered list of SeasonMapItems
 * dated within one reference year, and answers which season applies at a given time.
 * findSeasonIndex resolves a time to a position in that list through a small per-date cache and a
 * linear scan. findClosestSeasonToDate then compares that position's neighbours by month and day
 * only. The source text is kept so that copy() can rebuild the map by parsing it again.
 */
package yo.lib.mp.model.location.climate

import app.time.IsoDateUtils
import rs.lib.mp.time.Moment
import app.time.TimeUtils
import app.telemetry.CrashReporting
import app.core.Log2 as Log
import android.util.LruCache

class SeasonMap(text: String?) {
    var name: String? = null
    /**
     * Created on the first findSeasonIndex call. It holds at most two date keys, each mapped to a
     * Float season index.
     */
    private var dateToSeasonIndexCache: LruCache<String?, Any?>? = null
    val text: String? = text
    var sequence: MutableList<SeasonMapItem> = ArrayList()

    init {
        if (text != null) {
            this.parse(text)
        }
    }

    /**
     * Returns the index of the item in force at millis: the one before the first item that
     * TimeUtils.compare places after millis. The result wraps to the last item when millis comes
     * before the first. With three items, stopping at i=0 gives (0-1+3)%3=2. If no item is later,
     * the last index is returned. An empty sequence gives NaN.
     */
    private fun findSeasonIndexImpl(millis: Long): Float {
        val list = this.sequence
        if (list.isEmpty()) {
            Log.warning("SeasonMap.findSeasonIndex(), season sequence is empty")
            return Float.NaN
        }
        for (i in list.indices) {
            if (TimeUtils.compare(millis, list[i].date, false) < 0) {
                return ((i - 1 + this.sequence.size) % this.sequence.size).toFloat()
            }
        }
        return (this.sequence.size - 1).toFloat()
    }

    /**
     * The copy is rebuilt by parsing text again, so name and any direct edits to sequence are not
     * carried over. A map built from null text copies to an empty one.
     */
    fun copy(): SeasonMap {
        return SeasonMap(this.text)
    }

    /**
     * Returns the previous or the next season item, whichever is closer to the given moment.
     */
    fun findClosestSeasonToDate(index: Int, moment: Long): SeasonMapItem? {
        // index is the current item. Its neighbours are (index-1) and (index+1), both wrapped
        // around the list size. With one item, that item is copied, so index must be 0. With two
        // items, the previous one is returned without any comparison.
        var future: SeasonMapItem? = null
        val list = this.sequence
        if (list.isEmpty()) {
            Log.warning("season sequence is empty")
            return null
        }
        if (list.size == 1) {
            return SeasonMapItem(list[index])
        }
        val closest = SeasonMapItem(list[(index - 1 + list.size) % list.size])
        if (list.size == 2) {
            return closest
        }
        future = SeasonMapItem(list[(index + 1) % list.size])
        // Only the month and day of each neighbour are used. They are placed into the year of
        // moment, then moved one year back or forward until the previous date falls before moment
        // and the next date falls after it.
        val c = IsoDateUtils.currentCalendar()
        c.timeInMillis = closest.date
        // Calendar fields 2, 5 and 1 are MONTH, DAY_OF_MONTH and YEAR. The month and day of the
        // previous item are both carried over.
        val startMonth = c[2]
        val startDay = c[5]
        c.timeInMillis = future.date
        val endDay = c[5]
        val endMonth = c[2]
        c.timeInMillis = moment
        c[2] = startMonth
        c[5] = startDay
        var prevDelta = TimeUtils.delta(moment, c.timeInMillis)
        if (prevDelta < 0L) {
            c[1] = c[1] - 1
            prevDelta = TimeUtils.delta(moment, c.timeInMillis)
        }
        // Out-of-range deltas are only reported. The comparison below still uses them.
        if (prevDelta < 0L || prevDelta > 366L) {
            CrashReporting.instance.recordException(IllegalStateException("unexpected prevDelta value, prevDelta=" + prevDelta))
        }
        c[2] = endMonth
        c[5] = endDay
        var nextDelta = TimeUtils.delta(c.timeInMillis, moment)
        if (nextDelta < 0L) {
            c[1] = c[1] + 1
            nextDelta = TimeUtils.delta(c.timeInMillis, moment)
        }
        if (nextDelta < 0L || nextDelta > 366L) {
            Log.warning("unexpected nextDelta value, nextDelta=" + nextDelta)
        }
        // Ties go to the next item. For example, prevDelta 10 and nextDelta 10 return future.
        if (prevDelta >= nextDelta) {
            return future
        }
        return closest
    }

    /**
     * A missing or non-Float cache entry reads as NaN and triggers a fresh scan. The Float is
     * truncated to Int, so the NaN from an empty sequence comes back as 0. A NaN result is stored
     * but gets recomputed on each call.
     */
    fun findSeasonIndex(time: Long): Int {
        var c = this.dateToSeasonIndexCache
        if (c == null) {
            c = LruCache(2)
            this.dateToSeasonIndexCache = c
        }
        val dateKey: String = checkNotNull(TimeUtils.dateKey(time))
        var value = c[dateKey]
        var result: Float = if (value is Float) value.toFloat() else Float.NaN
        if (result.isNaN()) {
            result = this.findSeasonIndexImpl(time)
            if (c.size() > 2) {
                c.evictAll()
            }
            c.put(dateKey, result)
        }
        return result.toInt()
    }

    /**
     * Each token is "month.day:seasonId". A single token without ":" becomes an undated item with
     * date 0. Tokens with an unknown season id, a malformed date or no "." are logged and skipped.
     * The list is replaced but the index cache is left as it is.
     */
    fun parse(text: String) {
        val tokens = text.split("/".toRegex()).toTypedArray()
        this.sequence.clear()
        var lastDate: Long = 0
        // index is the slot for the next dated item. It lets an item be inserted ahead of the one
        // added before it.
        var index = 0
        run {
            var i = 0
            val l = tokens.size
            while (i < l) {
                var token = tokens[i]
                var col = token.indexOf(":")
                if (col == -1) {
                    if (tokens.size != 1) {
                        Log.warning("format error, column is missing, titem  $token")
                        i++
                        continue
                    }
                    col = 0
                }
                var tdate: String? = null
                if (col != 0) {
                    tdate = token.substring(0, col)
                }
                if (col != 0) {
                    token = token.substring(col + 1)
                }
                if (!isValidSeasonId(token)) {
                    Log.warning("seasonId is invalid, value: $token")
                    i++
                    continue
                }
                if (tdate != null) {
                    val dot = tdate.indexOf(".")
                    if (dot != -1) {
                        var date = try {
                            Pair(
                                    tdate.substring(0, dot).toInt(),
                                    tdate.substring(dot + 1).toInt()
                            )
                        } catch (e: NumberFormatException) {
                            Log.warning("date format error, tdate  $tdate")
                            null
                        }
                        if (date == null) {
                            i++
                            continue
                        }
                        val month = date.first
                        val dayOfMonth = date.second
                        // day within 2013, counted from the start of that year plus a two-hour offset
                        val itemDate = (Moment.monthStartDay(month, 2013) + (dayOfMonth - 1)) * 86400000L + 1356998400891L + 7200000L
                        val item = SeasonMapItem(itemDate, token)
                        // When delta(lastDate, item.date) is zero or more, index steps back one,
                        // so the new item lands before the previously added one. Later items then
                        // continue from that slot.
                        if (lastDate != 0L) {
                            if (TimeUtils.delta(lastDate, item.date) >= 0L) {
                                index -= 1
                            }
                        }
                        this.sequence.add(index, item)
                        index += 1
                        lastDate = item.date
                        i++
                        continue
                    } else {
                        // Execution falls through to i++, so a date without "." drops the token
                        // entirely.
                        Log.warning("format error, dot is missing, tdate  " + tdate)
                    }
                } else {
                    this.sequence.add(SeasonMapItem(0L, token))
                }
                i++
            }
        }
    }

    /**
     * Renders the name followed by the items in the same token form that parse reads. When a name
     * is set, the builder is already non-empty, so the first item also gets a "/": a name X gives
     * "X, /03.01:spring".
     */
    override fun toString(): String {
        val builder = StringBuilder()
        if (this.name != null) {
            builder.append(this.name)
            builder.append(", ")
        }
        for (item in this.sequence) {
            if (builder.isNotEmpty()) {
                builder.append("/")
            }
            builder.append(item.toString())
        }
        return builder.toString()
    }

    companion object {
        const val SEASON_WINTER = "winter"
        const val SEASON_SPRING = "spring"
        const val SEASON_SUMMER = "summer"
        const val SEASON_AUTUMN = "autumn"
        const val SEASON_NAKED = "naked"
        /**
         * Only ids in this list pass isValidSeasonId during parsing.
         */
        @JvmField
        val SEASONS = arrayListOf<String>().apply {
            add(SEASON_WINTER)
            add(SEASON_SPRING)
            add(SEASON_SUMMER)
            add(SEASON_AUTUMN)
            add(SEASON_NAKED)
        }
        @JvmField
        val SEASON_NAMES = hashMapOf(
                SEASON_WINTER to "Winter",
                SEASON_SPRING to "Spring",
                SEASON_SUMMER to "Summer",
                SEASON_AUTUMN to "Autumn",
                SEASON_NAKED to "Naked",
        )

        fun isValidSeasonId(seasonId: String): Boolean {
            return SEASONS.contains(seasonId)
        }
    }
}

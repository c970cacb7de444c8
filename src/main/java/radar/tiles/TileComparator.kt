/*
 * Orders time moments by timeMillis, earliest first.
 */
package radar.tiles

class TileComparator : kotlin.Comparator<TimeMoment> {
        override fun compare(o1: TimeMoment, o2: TimeMoment): Int {
            return compareValues(o1.timeMillis, o2.timeMillis)
        }
}

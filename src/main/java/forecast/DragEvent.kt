package forecast

/**
 * One cell of a forecast timeline: the moment, in GMT milliseconds, that the cell stands for.
 * Java callers read [gmt], Kotlin callers [time]; both are the same value.
 */
class DragEvent(@JvmField var gmt: Long) {
    val time: Long
        get() = gmt
}

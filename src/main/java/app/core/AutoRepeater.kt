/*
 * Runs the callback each time its timer fires, and waits longer before each successive retry.
 * scheduleNextRetry, which start and setting isActive also reach, reads the interval for the
 * current retryCount and then increments it. reset and stop set the count back to zero, and
 * pausing stops the timer but keeps the count. The tick listener stays attached until dispose.
 */
package app.core

import rs.lib.mp.event.ObjectEventListener
import app.time.Timer

class AutoRepeater(private val callback: () -> Unit) {
  private val retryTimer = Timer(1000, 1)
  /**
   * The number of retries executed so far.
   */
  var retryCount = 0
    private set
  @JvmField
  var name: String? = null
  private var intervals = retryIntervalsSec
  private var paused = false
  private val onRetryTick = object : ObjectEventListener<Timer> {
    override fun onEvent(value: Timer) {
      logInfo("AutoRepeater.onRetryTick(), name=$name")
      invokeCallback()
    }
  }

  init {
    retryTimer.tickEvent.add(onRetryTick)
  }

  /**
   * Returns the milliseconds for slot retryCount, or the table's last entry once the count reaches
   * the table's length. With the default table the first three retries wait 1, 5 and 10 s, and the
   * eighth and later retries wait 1800 s. The table must not be empty, since its last entry is
   * always read.
   */
  private fun getIntervalMs(i: Int): Long {
    val intervalMax = 1000L * intervals[intervals.size - 1]
    return if (i < intervals.size) 1000L * intervals[retryCount] else intervalMax
  }

  fun scheduleNextRetry() {
    val intervalMs = getIntervalMs(retryCount)
    retryCount++
    retryTimer.reset()
    retryTimer.delay = intervalMs
    logInfo("AutoRepeater.scheduleNextRetry(), myTimer.start(), ms=$intervalMs, name=$name")
    retryTimer.start()
  }

  fun reset() {
    retryCount = 0
    retryTimer.reset()
  }

  fun start() {
    scheduleNextRetry()
  }

  fun stop() {
    reset()
  }

  /**
   * Whether a retry is scheduled. Setting it schedules the next retry, after the next longer
   * interval; clearing it cancels a scheduled retry but keeps the count, so later retries still
   * wait longer.
   */
  var isActive = false
    set(value) {
      if (field == value) return
      field = value
      if (value) scheduleNextRetry() else retryTimer.stop()
    }

  /** The number of retries scheduled so far. */
  val counter: Int
    get() = retryCount

  fun setEnabled(value: Boolean) {
    setPaused(!value)
  }

  fun dispose() {
    retryTimer.stop()
    retryTimer.tickEvent.remove(onRetryTick)
  }

  fun setIntervals(value: IntArray) {
    intervals = value
  }

  /**
   * Acts only while a retry is pending: it gives back that retry's slot, so the next schedule
   * reuses the same interval.
   */
  fun decrementRetry() {
    if (retryTimer.isRunning) {
      retryCount--
      retryTimer.reset()
    }
  }

  val isScheduled: Boolean get() = retryTimer.isRunning

  fun setPaused(value: Boolean) {
    if (paused == value) return
    paused = value
    // When nothing has been scheduled yet, only the flag changes. Resuming rearms the timer with
    // the current count's interval and does not increment the count.
    if (retryCount == 0) return
    if (paused) {
      retryTimer.stop()
      return
    }
    val intervalMs = getIntervalMs(retryCount)

    logInfo("AutoRepeater.start(), intervalMs=$intervalMs, name=$name")
    retryTimer.reset()
    retryTimer.delay = intervalMs
    retryTimer.start()
  }

  private fun invokeCallback() {
    callback()
  }

  companion object {
    private val retryIntervalsSec = intArrayOf(1, 5, 10, 1 * 60, 5 * 60, 15 * 60, 30 * 60)
  }
}

/*
 * Runs lambdas on one owner thread as a queue sorted by due time: postDelayedLambda inserts each
 * lambda with its absolute due time, and flush, which must be called on that thread, runs each
 * entry whose time has passed and then fires the loop event. Two parallel lists hold the callbacks
 * and their due times. The controller registers itself for its thread on construction and
 * unregisters in dispose, after which posts are dropped and invokeOnThread runs lambdas inline.
 */
package app.queue

import app.core.Log2
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.thread.AbstractAndroidThreadController
import rs.lib.mp.thread.Deferrer
import rs.lib.mp.thread.ThreadControllerRegistry

abstract class ThreadCallbackQueue : AbstractAndroidThreadController() {
  /**
   * Index i here pairs with dueTimes[i]; every insert, removal and clear touches both lists.
   */
  private val callbacks = ArrayList<Function0<Unit>>()
  private val dueTimes = ArrayList<Long>()
  private val threadHandler = Deferrer(this)
  private val loopEvent = EventDispatcher()


  init {
    ThreadControllerRegistry.registerController(this, getThread())
  }

  override fun removeLambda(lambda: Function0<Unit>) {
    if (Thread.currentThread() != getThread() && !isDisposed()) {
      throw RuntimeException("Bad thread, thread=" + Thread.currentThread())
    }
    var counter = 0
    // Removes every queued copy of the lambda, capped at 1000 removals.
    while (counter < 1000) {
      val i = callbacks.indexOf(lambda)
      if (i == -1) return
      callbacks.removeAt(i)
      dueTimes.removeAt(i)
      counter++
    }
    if (counter == 1000) {
      Log2.logSevere("removeCallbacks(), seems like an infinite loop")
    }
  }

  override fun getEventDispatcher(): EventDispatcher = loopEvent

  override fun dispose() {
    setDisposed(true)
    this.deferrer.clear()
    dueTimes.clear()
    callbacks.clear()
    ThreadControllerRegistry.unregisterController(getThread())
  }

  override val deferrer: Deferrer
    get() = threadHandler

  override fun postDelayedLambda(lambda: Function0<Unit>, delay: Long) {
    if (isDisposed()) return
    if (Thread.currentThread() != getThread() && !isDisposed()) {
      throw RuntimeException("Bad thread, thread=" + Thread.currentThread())
    }
    val dueTime = System.currentTimeMillis() + delay
    // Keep callbacks ordered by due time; insert before the first later entry
    val size = dueTimes.size
    var pos = -1
    for (i in 0 until size) {
      val t = dueTimes[i]
      // Strict comparison puts a new entry after existing ones with the same due time, e.g.
      // dueTimes [100, 200] with a new 200 gives pos 2, so equal times run in posting order.
      if (dueTime < t) {
        pos = i
        break
      }
    }
    if (pos == -1) pos = size
    callbacks.add(pos, lambda)
    dueTimes.add(pos, dueTime)
  }

  override fun invokeOnThread(lambda: Function0<Unit>) {
    if (isDisposed()) {
      lambda()
      return
    }
    if (isThread()) {
      lambda()
    } else {
      post(lambda)
    }
  }

  override fun flush() {
    if (Thread.currentThread() != getThread()) {
      throw RuntimeException("Bad thread, thread=" + Thread.currentThread())
    }
    while (dueTimes.size != 0) {
      val dueTime = dueTimes[0]
      // Stops at the first entry not yet due; the sorted order means no later entry is earlier.
      if (dueTime > System.currentTimeMillis()) break
      dueTimes.removeAt(0)
      val callback = callbacks.removeAt(0)
      callback.invoke()
    }
    // Fires even when no callback ran in this pass.
    getEventDispatcher().fire(null)
  }

}

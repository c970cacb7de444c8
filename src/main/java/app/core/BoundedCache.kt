/*
 * Caps a RequestParams store at n entries. Each put first evicts the eldest entries while size is
 * at least n, so the new entry fits. A constructor n of 0 or less leaves the cap at 1.
 */
package app.core

import app.cache.RequestParams

class BoundedCache(n: Int) : RequestParams() {
  private var n = 1

  init {
    if (n > 0) setCapacity(n)
  }

  private fun setCapacity(n: Int) {
    if (n < 1) {
      logSevere("Unexpected n value, n=$n")
      return
    }
    this.n = n
  }

  override fun put(key: Any, any: Any?) {
    // evict until there is room, giving up after 100 evictions
    var cntFailsafe = 100
    while (size() >= n) {
      if (cntFailsafe <= 0) {
        logSevere("infinite loop in QueueCache")
        break
      }
      cntFailsafe--
      removeEldest()
    }

    super.put(key, any)
  }
}

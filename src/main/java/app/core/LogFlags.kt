/*
 * Holds the text that logToOutputs appends while bufferEnabled, also reachable as enabled, is
 * true. log returns all of it, while recentLog, logText and readLog return its last 10,000
 * characters.
 */
package app.core

object LogFlags {
  @JvmField
  var buffer: String = ""
  @JvmField
  var bufferEnabled: Boolean = false

  /**
   * The same switch as bufferEnabled.
   */
  var enabled: Boolean
    get() = bufferEnabled
    set(value) {
      bufferEnabled = value
    }

  @JvmField
  var beta: Boolean = false
  @JvmField
  var logOnly: Boolean = false
  @JvmField
  var throwErrors: Boolean = false

  @JvmField
  val instance: LogFlags = this

  val log: String
    get() = buffer

  val logText: String
    get() = recentLog

  fun readLog(): String = recentLog

  val recentLog: String
    get() {
      val tailLength = 10000
      return getTail(tailLength)
    }

  /**
   * Text longer than tailLength keeps only its last tailLength characters, after a "[cut]" prefix.
   * For example, 12,000 characters with a tail of 10,000 are kept from offset 2,000.
   */
  fun getTail(tailLength: Int): String {
    var b: String = buffer
    if (b.length > tailLength) {
      val offset = java.lang.Math.max(0, b.length - tailLength)
      b = "[cut]" + b.substring(offset, offset + tailLength)
    }
    return b
  }
}

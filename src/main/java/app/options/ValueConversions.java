/*
 * Static helpers turn an int into a boolean and back, and write log lines under the fixed tag
 * "AlarmClockOptions" only while DebugFlags.enabled is set; each public method forwards to a
 * private one that does the work.
 */
package app.options;

import app.core.DebugFlags;
import app.core.Log2;

public abstract class ValueConversions {

  /**
   * Any nonzero value gives true, negative ones included (for example -1), and only 0 gives false.
   */
  public static final boolean toBoolean(int value) {
    return isNonZero(value);
  }

  public static final int toInt(boolean flag) {
    return booleanToInt(flag);
  }

  public static final void logAlarmMessage(String message) {
    logDebugMessage(message);
  }

  private static final boolean isNonZero(int value) {
    return value != 0;
  }

  private static final int booleanToInt(boolean flag) {
    return flag ? 1 : 0;
  }

  /**
   * When DebugFlags.enabled is false the message is dropped and nothing is written.
   */
  private static final void logDebugMessage(String s) {
    if (DebugFlags.enabled) {
      Log2.log("AlarmClockOptions", s);
    }
  }
}

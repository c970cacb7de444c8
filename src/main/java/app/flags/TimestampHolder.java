/*
 * Singleton whose getter returns a static long shared by every caller.
 */
package app.flags;

public final class TimestampHolder {

  public static final TimestampHolder INSTANCE = new TimestampHolder();

  private static long timestamp;

  private TimestampHolder() {
  }

  public final long getTimestamp() {
    return timestamp;
  }
}

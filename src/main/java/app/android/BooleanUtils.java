/*
 * Maps a boolean to an int flag, with true giving 1 and false giving 0.
 */
package app.android;

public abstract class BooleanUtils {

  public static final int toInt(boolean z) {
    return z ? 1 : 0;
  }
}

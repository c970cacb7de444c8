/*
 * Holds a fixed default limit of 20, exposed through getDefaultLimit.
 */
package app.session;

public abstract class Limits {
  private static final int DEFAULT_LIMIT = 20;

  public static final int getDefaultLimit() {
    return DEFAULT_LIMIT;
  }
}

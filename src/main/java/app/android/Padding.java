/*
 * Holds four mutable integer padding values, one per side.
 */
package app.android;

public final class Padding {
  public int bottom;
  public int left;
  public int right;
  public int top;
}

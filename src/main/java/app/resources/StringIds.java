/*
 * String ids as public, non-final static ints whose decimal equals the hex name, e.g. 0x7F130002 =
 * 2131951616 + 2 = 2131951618.
 */
package app.resources;

/**
 * String resource ids; each name carries the id in hex.
 */
public abstract class StringIds {

  public static int STRING_7F130002 = 2131951618;
  /**
   * From here 0x7F130007 to 0x7F130012 run without a break, 2131951623 to 2131951634; the last
   * field then jumps to 0x16, 2131951638.
   */
  public static int STRING_7F130007 = 2131951623;
  public static int STRING_7F130008 = 2131951624;
  public static int STRING_7F130009 = 2131951625;
  public static int STRING_7F13000A = 2131951626;
  public static int STRING_7F13000B = 2131951627;
  public static int STRING_7F13000C = 2131951628;
  public static int STRING_7F13000D = 2131951629;
  public static int STRING_7F13000E = 2131951630;
  public static int STRING_7F13000F = 2131951631;
  public static int STRING_7F130010 = 2131951632;
  public static int STRING_7F130011 = 2131951633;
  public static int STRING_7F130012 = 2131951634;
  public static int STRING_7F130016 = 2131951638;
}

/*
 * Layout ids as public, non-final static ints whose decimal equals the hex name, e.g. 0x7F0D0000 =
 * 2130706432 + 851968 = 2131558400.
 */
package app.resources;

/**
 * Layout resource ids; each name carries the id in hex.
 */
public abstract class LayoutIds {

  /**
   * Entry 0 of the range, so its value is the base itself with nothing added.
   */
  public static int LAYOUT_7F0D0000 = 2131558400;
  public static int LAYOUT_7F0D0002 = 2131558402;
  public static int LAYOUT_7F0D0003 = 2131558403;
  public static int LAYOUT_7F0D0005 = 2131558405;
  public static int LAYOUT_7F0D000B = 2131558411;
  public static int LAYOUT_7F0D000C = 2131558412;
  public static int LAYOUT_7F0D000D = 2131558413;
  public static int LAYOUT_7F0D000E = 2131558414;
  public static int LAYOUT_7F0D000F = 2131558415;
  public static int LAYOUT_7F0D0010 = 2131558416;
  public static int LAYOUT_7F0D0011 = 2131558417;
  public static int LAYOUT_7F0D0012 = 2131558418;
  public static int LAYOUT_7F0D0013 = 2131558419;
  public static int LAYOUT_7F0D0015 = 2131558421;
  public static int LAYOUT_7F0D0016 = 2131558422;
  public static int LAYOUT_7F0D0017 = 2131558423;
  public static int LAYOUT_7F0D0018 = 2131558424;
  public static int LAYOUT_7F0D0019 = 2131558425;
  public static int LAYOUT_7F0D001B = 2131558427;
  /**
   * The last id jumps to entry 0x1B1, 433 past the base: 2131558400 + 433 = 2131558833, far beyond
   * its neighbour 2131558427.
   */
  public static int LAYOUT_7F0D01B1 = 2131558833;
}

/*
 * Dimension ids as public, non-final static ints whose decimal equals the hex name, e.g.
 * 0x7F070016 = 2131165184 + 22 = 2131165206.
 */
package app.resources;

/**
 * Dimension resource ids; each name carries the id in hex.
 */
public abstract class DimenIds {

  public static int DIMEN_7F070016 = 2131165206;
  public static int DIMEN_7F070017 = 2131165207;
  public static int DIMEN_7F070029 = 2131165225;
  public static int DIMEN_7F07002A = 2131165226;
  public static int DIMEN_7F070036 = 2131165238;
  public static int DIMEN_7F070037 = 2131165239;
  public static int DIMEN_7F07003B = 2131165243;
  public static int DIMEN_7F07003C = 2131165244;
  public static int DIMEN_7F07003D = 2131165245;
  /**
   * Values still rise in declaration order, but jump by 1232 here, from 2131165245 to 2131166477.
   */
  public static int DIMEN_7F07050D = 2131166477;
  public static int DIMEN_7F07050E = 2131166478;
  public static int DIMEN_7F070510 = 2131166480;
  public static int DIMEN_7F070511 = 2131166481;
}

/*
 * View ids as public, non-final static ints whose decimal equals the hex name, e.g. 0x7F0A003B =
 * 2130706432 + 655360 + 59 = 2131361851.
 */
package app.resources;

/**
 * View id resources; each name carries the id in hex.
 */
public abstract class ViewIds {

  /**
   * Values rise strictly in declaration order, so a mistyped id stands out against its neighbours.
   */
  public static int ID_7F0A003B = 2131361851;
  public static int ID_7F0A003C = 2131361852;
  public static int ID_7F0A003D = 2131361853;
  public static int ID_7F0A0040 = 2131361856;
  public static int ID_7F0A0041 = 2131361857;
  public static int ID_7F0A0044 = 2131361860;
  public static int ID_7F0A004F = 2131361871;
  public static int ID_7F0A0051 = 2131361873;
  public static int ID_7F0A0052 = 2131361874;
  public static int ID_7F0A0072 = 2131361906;
  public static int ID_7F0A00B9 = 2131361977;
  public static int ID_7F0A00F7 = 2131362039;
  public static int ID_7F0A00F8 = 2131362040;
  public static int ID_7F0A011F = 2131362079;
  public static int ID_7F0A0120 = 2131362080;
  public static int ID_7F0A0135 = 2131362101;
  public static int ID_7F0A017B = 2131362171;
  public static int ID_7F0A01C8 = 2131362248;
  public static int ID_7F0A02CF = 2131362511;
  public static int ID_7F0A033B = 2131362619;
  /**
   * The stretch from 0x7F0A03B0 to 0x7F0A03C4, 2131362736 to 2131362756, holds eleven ids with
   * gaps where entries are not declared.
   */
  public static int ID_7F0A03B0 = 2131362736;
  public static int ID_7F0A03B1 = 2131362737;
  public static int ID_7F0A03B2 = 2131362738;
  public static int ID_7F0A03B6 = 2131362742;
  public static int ID_7F0A03B7 = 2131362743;
  public static int ID_7F0A03B9 = 2131362745;
  public static int ID_7F0A03BB = 2131362747;
  public static int ID_7F0A03BC = 2131362748;
  public static int ID_7F0A03BF = 2131362751;
  public static int ID_7F0A03C1 = 2131362753;
  public static int ID_7F0A03C4 = 2131362756;
  public static int ID_7F0A03E4 = 2131362788;
  public static int ID_7F0A03FC = 2131362812;
  public static int ID_7F0A0403 = 2131362819;
  public static int ID_7F0A0416 = 2131362838;
  public static int ID_7F0A0417 = 2131362839;
  public static int ID_7F0A043B = 2131362875;
  public static int ID_7F0A043C = 2131362876;
  public static int ID_7F0A045C = 2131362908;
  public static int ID_7F0A045D = 2131362909;
  public static int ID_7F0A0463 = 2131362915;
  /**
   * The last id is entry 1138 past the base: 2131361792 + 1138 = 2131362930.
   */
  public static int ID_7F0A0472 = 2131362930;
}

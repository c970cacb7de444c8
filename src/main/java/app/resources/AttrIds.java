/*
 * Holds attribute ids as public static ints whose decimal value equals the hex in the name, e.g.
 * 0x7F040003 = 2130706432 + 262144 + 3 = 2130968579.
 */
package app.resources;

/**
 * Attribute resource ids; each name carries the id in hex.
 */
public abstract class AttrIds {

  /**
   * None of these fields is final, so any code may reassign one and later readers see the new
   * number; a changed value must keep its name in step.
   */
  public static int ATTR_7F040003 = 2130968579;
  public static int ATTR_7F040004 = 2130968580;
  public static int ATTR_7F040006 = 2130968582;
  public static int ATTR_7F04000A = 2130968586;
  public static int ATTR_7F04000B = 2130968587;
  public static int ATTR_7F040019 = 2130968601;
  public static int ATTR_7F04001D = 2130968605;
  public static int ATTR_7F040020 = 2130968608;
  public static int ATTR_7F040021 = 2130968609;
  public static int ATTR_7F04002D = 2130968621;
  public static int ATTR_7F04002E = 2130968622;
  public static int ATTR_7F04002F = 2130968623;
  public static int ATTR_7F040049 = 2130968649;
  public static int ATTR_7F0400AB = 2130968747;
  public static int ATTR_7F0400C8 = 2130968776;
  public static int ATTR_7F0400D3 = 2130968787;
  public static int ATTR_7F040106 = 2130968838;
  public static int ATTR_7F040108 = 2130968840;
  public static int ATTR_7F04010A = 2130968842;
  public static int ATTR_7F04010B = 2130968843;
  public static int ATTR_7F04010C = 2130968844;
  public static int ATTR_7F040126 = 2130968870;
  public static int ATTR_7F04013E = 2130968894;
  public static int ATTR_7F0401BA = 2130969018;
  /**
   * 2130969048 is the only value here that sits in no StyleableIds array; every other one also
   * appears as a plain literal in ATTRS_01010057, so editing a field here leaves that array
   * unchanged.
   */
  public static int ATTR_7F0401D8 = 2130969048;
  public static int ATTR_7F0401DC = 2130969052;
  public static int ATTR_7F0401E4 = 2130969060;
  public static int ATTR_7F0402C9 = 2130969289;
  public static int ATTR_7F04036A = 2130969450;
  public static int ATTR_7F04036B = 2130969451;
  public static int ATTR_7F040426 = 2130969638;
  public static int ATTR_7F04045D = 2130969693;
  public static int ATTR_7F040477 = 2130969719;
  public static int ATTR_7F040479 = 2130969721;
  public static int ATTR_7F0404A9 = 2130969769;
  public static int ATTR_7F0404B6 = 2130969782;
  public static int ATTR_7F0404F0 = 2130969840;
  public static int ATTR_7F040527 = 2130969895;
  public static int ATTR_7F040576 = 2130969974;
  public static int ATTR_7F0405B3 = 2130970035;
  /**
   * The last two ids, 2130970035 and 2130970036, are consecutive and sit next to each other in
   * ATTRS_01010057 as well.
   */
  public static int ATTR_7F0405B4 = 2130970036;
}

/*
 * Drawable ids as public static ints that are not final, so they can be reassigned at run time;
 * each value equals its name read as hex, e.g. 0x7F080028 = 2131230720 + 40 = 2131230760.
 */
package app.resources;

/**
 * Drawable resource ids; each name carries the id in hex.
 */
public abstract class DrawableIds {

  /**
   * Declaration order follows value order, so a new id belongs between the two neighbours that
   * bracket it; a gap such as 2131230760 to 2131230762 marks a hex entry not declared here.
   */
  public static int DRAWABLE_7F080028 = 2131230760;
  public static int DRAWABLE_7F08002A = 2131230762;
  public static int DRAWABLE_7F08002B = 2131230763;
  public static int DRAWABLE_7F08002C = 2131230764;
  public static int DRAWABLE_7F08002F = 2131230767;
  public static int DRAWABLE_7F080030 = 2131230768;
  public static int DRAWABLE_7F080031 = 2131230769;
  public static int DRAWABLE_7F080032 = 2131230770;
  public static int DRAWABLE_7F080037 = 2131230775;
  public static int DRAWABLE_7F080038 = 2131230776;
  public static int DRAWABLE_7F080039 = 2131230777;
  public static int DRAWABLE_7F08003B = 2131230779;
  public static int DRAWABLE_7F08003C = 2131230780;
  public static int DRAWABLE_7F08003D = 2131230781;
  public static int DRAWABLE_7F080040 = 2131230784;
  public static int DRAWABLE_7F080042 = 2131230786;
  public static int DRAWABLE_7F080043 = 2131230787;
  public static int DRAWABLE_7F080045 = 2131230789;
  public static int DRAWABLE_7F080046 = 2131230790;
  public static int DRAWABLE_7F080047 = 2131230791;
  public static int DRAWABLE_7F08004D = 2131230797;
  /**
   * The step from 2131230797 to 2131230808 skips eleven entries, 0x4E to 0x57, none of which is
   * declared.
   */
  public static int DRAWABLE_7F080058 = 2131230808;
  public static int DRAWABLE_7F080059 = 2131230809;
  public static int DRAWABLE_7F08005A = 2131230810;
  public static int DRAWABLE_7F08005B = 2131230811;
  public static int DRAWABLE_7F08005C = 2131230812;
  /**
   * From 2131230818 the values run without a break to 2131230827, skip 0x6C, then run on to the
   * last, 2131230837.
   */
  public static int DRAWABLE_7F080062 = 2131230818;
  public static int DRAWABLE_7F080063 = 2131230819;
  public static int DRAWABLE_7F080064 = 2131230820;
  public static int DRAWABLE_7F080065 = 2131230821;
  public static int DRAWABLE_7F080066 = 2131230822;
  public static int DRAWABLE_7F080067 = 2131230823;
  public static int DRAWABLE_7F080068 = 2131230824;
  public static int DRAWABLE_7F080069 = 2131230825;
  public static int DRAWABLE_7F08006A = 2131230826;
  public static int DRAWABLE_7F08006B = 2131230827;
  public static int DRAWABLE_7F08006D = 2131230829;
  public static int DRAWABLE_7F08006E = 2131230830;
  public static int DRAWABLE_7F08006F = 2131230831;
  public static int DRAWABLE_7F080070 = 2131230832;
  public static int DRAWABLE_7F080071 = 2131230833;
  public static int DRAWABLE_7F080072 = 2131230834;
  public static int DRAWABLE_7F080073 = 2131230835;
  public static int DRAWABLE_7F080074 = 2131230836;
  public static int DRAWABLE_7F080075 = 2131230837;
}

package app.resources;

/**
 * Style resource ids; each name carries the id in hex.
 */
public abstract class StyleIds {

  /**
   * Example: 0x7F140009 = 2132017161.
   */
  public static int STYLE_7F140009 = 2132017161;
  public static int STYLE_7F1400E1 = 2132017377;
  public static int STYLE_7F140214 = 2132017684;
  public static int STYLE_7F14028D = 2132017805;
  public static int STYLE_7F140299 = 2132017817;
  public static int STYLE_7F14029A = 2132017818;
}

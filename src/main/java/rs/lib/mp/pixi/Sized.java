package rs.lib.mp.pixi;

/**
 * A Sized object has width and height.
 */
public interface Sized {

  void setSize(float width, float height);

  /**
   * The height of the object.
   */
  float getHeight();

  /**
   * The width of the object.
   */
  float getWidth();

  /**
   * Sets the height of the object.
   */
  void setHeight(float height);

  /**
   * Sets the width of the object.
   */
  void setWidth(float width);

  /**
   * Helper that sets both sizes through the two separate setters.
   */
  abstract class SizeHelper {
    /*
     * Sets both width and height of an object.
     */
    public static void setSize(Sized object, float width, float height) {
      object.setWidth(width);
      object.setHeight(height);
    }
  }
}

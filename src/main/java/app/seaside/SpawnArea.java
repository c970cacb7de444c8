/*
 * Mutable rectangle (left, top, width, height) with an offset and a title. Width and height are
 * private and have no accessors, so only the constructor sets them.
 */
package app.seaside;

public final class SpawnArea {

    public float left;
    public float top;
    private float width;
    private float height;
    public float offsetX;
    public float offsetY;
    public String title;

    public SpawnArea(float left, float top, float width, float height, float offsetX, float offsetY, String title) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.title = title;
    }
}

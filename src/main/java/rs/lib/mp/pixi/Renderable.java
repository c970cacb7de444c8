package rs.lib.mp.pixi;

/**
 * Something that can render itself with the given renderer.
 */
public interface Renderable {
    /**
     * Draws the object with the given renderer.
     */
    void render(MpPixiRenderer renderer);
}

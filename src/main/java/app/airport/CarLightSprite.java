package app.airport;

import rs.lib.mp.pixi.QuadShape;

public final class CarLightSprite extends QuadShape {
    private float scale;
    private boolean visible;
    /** Distance moved each step, in pixels; negative moves left. */
    public float velocity;
    /** Whether the light drives to the right. */
    public boolean rightward;

    /**
     * Position goes through set(x, y); scale starts at 0 and visible at false.
     */
    public CarLightSprite(float x, float y) {
        setX(x);
        setY(y);
    }

    public final void setScale(float value) {
        scale = value;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final float getScale() {
        return scale;
    }

    public final void setVisible(boolean value) {
        visible = value;
    }
}

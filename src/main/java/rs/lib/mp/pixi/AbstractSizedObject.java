/*
 * Display container that stores width and height and calls the abstract onSizeChanged hook when
 * either changes. Each single setter skips the hook when the new value equals the stored one.
 */
package rs.lib.mp.pixi;

/**
 * Basic implementation of size attributes.
 */
public abstract class AbstractSizedObject extends DisplayObjectContainer implements Sized {
    private float width = 0.0f;

    private float height = 0.0f;

    protected abstract void onSizeChanged();

    @Override
    public void setSize(float w, float h) {
        setWidth(w);
        setHeight(h);
        // This third call runs after the two setters, so changing both sizes fires the hook three
        // times, and a call with unchanged values still fires it once.
        onSizeChanged();
    }

    @Override
    public float getHeight() {
        return this.height;
    }

    @Override
    public float getWidth() {
        return this.width;
    }

    @Override
    public void setHeight(float h) {
        if (this.height == h) {
            return;
        }
        this.height = h;
        onSizeChanged();
    }

    @Override
    public void setWidth(float w) {
        if (this.width == w) {
            return;
        }
        this.width = w;
        onSizeChanged();
    }
}

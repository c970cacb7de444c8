package rs.lib.mp.pixi;

import kotlin.ranges.IntRange;

/**
 * Bitmap task whose texture accessors share the base task's texture, with an optional listener.
 */
public abstract class MpBitmapTextureLoadTask extends BitmapTaskBase {
    private IntRange listener = null;

    public final Texture getTexture() {
        return this.texture;
    }

    public final IntRange getListener() {
        return this.listener;
    }

    /**
     * True once a texture has been set; a null texture counts as absent.
     */
    protected final boolean hasTexture() {
        return this.texture != null;
    }

    public final void setTexture(Texture texture) {
        this.texture = texture;
    }

    public final void setListener(IntRange listener) {
        this.listener = listener;
    }
}

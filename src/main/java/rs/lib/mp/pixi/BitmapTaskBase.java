/*
 * Abstract composite task holding the state of a bitmap load: the resulting texture, an index, a
 * level, a quality setting and ready, failed and flipped flags. The fields are plain get/set pairs
 * with no cross-checks, and requireTexture is the only accessor that enforces anything, throwing
 * when texture is null. A new instance starts with index -1, quality 2, level 0 and all flags
 * false.
 */
package rs.lib.mp.pixi;

import rs.lib.mp.task.CompositeTask;

public abstract class BitmapTaskBase extends CompositeTask {
    private boolean failed;
    private int index;
    public Texture texture;
    private int level;
    private int quality = 2;
    private boolean ready;
    private boolean flipped;

    /**
     * Factory that creates task instances without the caller naming a concrete subclass.
     */
    public static abstract class TaskFactory {
        public abstract BitmapTaskBase create();
    }

    protected BitmapTaskBase() {
        this.index = -1;
    }

    public final int getQuality() {
        return this.quality;
    }

    public final void setQuality(int quality) {
        this.quality = quality;
    }

    public final int getIndex() {
        return this.index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final boolean isFailed() {
        return this.failed;
    }

    public final int getLevel() {
        return this.level;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    public final boolean isReady() {
        return this.ready;
    }

    public final boolean isFlipped() {
        return this.flipped;
    }

    public final void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public final void setFailed(boolean failed) {
        this.failed = failed;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    public final Texture requireTexture() {
        Texture texture = this.texture;
        // Throws IllegalStateException instead of returning null, so callers that can see an
        // absent texture should read the field directly.
        if (texture == null) {
            throw new IllegalStateException("Required value was null.");
        }
        return texture;
    }
}

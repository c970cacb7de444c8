/*
 * Plain mutable layout settings for mirroring, offsets, visibility and a 500 fade duration;
 * getActor always returns null.
 */
package app.horse;

import rs.lib.mp.gl.actor.ActorBase;

public final class LayoutParams {
    public final ActorBase getActor() {
        return null;
    }

    public boolean mirrored;
    public float offsetX;
    public float offsetY;
    public boolean visible = true;
    public float fadeDuration = 500.0f;
}

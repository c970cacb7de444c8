package gradient;

import app.gradient.KeyframeTrack;

/**
 * Keyframe track for sky colors.
 */
public final class KeyframeTrackSky extends KeyframeTrack {
    public KeyframeTrackSky() {
        // Stops are rebuilt on every construction because createStops allocates new lists.
        super(SkyColorTables.instance.createStops());
    }
}

/*
 * Event typed "landscape-change"; both landscape fields start null until the sender assigns them.
 */
package landscape2;

import rs.lib.mp.event.Event;

/**
 * Landscape change event
 */
public final class LandscapeChangeEvent extends Event {
    public Landscape toLandscape;
    public Landscape fromLandscape;

    public LandscapeChangeEvent() {
        super("landscape-change");
    }
}

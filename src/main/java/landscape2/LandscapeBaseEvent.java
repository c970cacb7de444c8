package landscape2;

import rs.lib.mp.event.Event;

/**
 * Base class for landscape events
 */
public abstract class LandscapeBaseEvent extends Event {
    protected LandscapeBaseEvent() {
        // Subclasses start with a null event type.
        super((String)null);
    }
}

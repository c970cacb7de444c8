package app.ads.events;

import rs.lib.mp.event.Event;

/**
 * Event carrying the status of an ad load.
 */
public final class AdLoadEvent extends Event {
    /**
     * Ad load status, -1 until set
     */
    public int status;

    public AdLoadEvent() {
        super("AdLoadEvent");
        // -1 marks a status that has not been set yet.
        this.status = -1;
    }

}

package rs.lib.mp.event;

/**
 * Listener that receives the event object on each call.
 */
public interface ObjectEventListener {
    void onEvent(Object event);
}

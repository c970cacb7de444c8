package rs.lib.mp.event;

/**
 * Listener that receives the event object on each call; T is the type of that object.
 */
public interface ObjectEventListener<T> {
    void onEvent(T event);
}

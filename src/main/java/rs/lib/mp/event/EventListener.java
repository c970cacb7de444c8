/*
 * Callback with no arguments, invoked through its single onEvent method.
 */
package rs.lib.mp.event;

public interface EventListener {
    void onEvent();
}

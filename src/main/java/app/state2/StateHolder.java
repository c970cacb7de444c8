/*
 * Abstract holder of a loaded value, with ready and cancelled flags and a public event dispatcher
 * for subclasses; load is left to subclasses. The setters only store their values and dispatch
 * nothing.
 */
package app.state2;

import rs.lib.mp.event.EventDispatcher2;

public abstract class StateHolder {
    private boolean cancelled;
    public EventDispatcher2 event = new EventDispatcher2();
    private boolean ready;
    private Object value;

    public abstract void load();

    public final Object getValue() {
        return this.value;
    }

    public final void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public final boolean isReady() {
        return this.ready;
    }

    public final void setValue(Object value) {
        this.value = value;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }
}

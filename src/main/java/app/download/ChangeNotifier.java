/*
 * Process-wide enabled flag with one static dispatcher that fires when the flag changes.
 */
package app.download;

import rs.lib.mp.event.EventDispatcher;

public final class ChangeNotifier {
    public static final ChangeNotifier INSTANCE = new ChangeNotifier();
    private static boolean enabled;
    private static EventDispatcher changedEvent = new EventDispatcher(false);

    private ChangeNotifier() {
    }

    public final EventDispatcher getChangedEvent() {
        return changedEvent;
    }

    public static final boolean isEnabled() {
        return enabled;
    }

    public static final void setEnabled(boolean value) {
        // Setting the current value again returns early, so listeners see only real changes; each
        // event carries null.
        if (value == enabled) {
            return;
        }
        enabled = value;
        changedEvent.dispatch(null);
    }
}

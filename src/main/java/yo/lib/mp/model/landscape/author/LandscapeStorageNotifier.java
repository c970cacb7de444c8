/*
 * Process-wide notifier that lets listeners subscribe to one event dispatcher and fires it when
 * landscape storage changes in a major way.
 */
package yo.lib.mp.model.landscape.author;

import rs.lib.mp.event.EventDispatcher;

public final class LandscapeStorageNotifier {
    public static final LandscapeStorageNotifier INSTANCE = new LandscapeStorageNotifier();
    private static final EventDispatcher onMajorChange = new EventDispatcher(false);

    private LandscapeStorageNotifier() {
    }

    public final EventDispatcher getOnMajorChange() {
        return onMajorChange;
    }

    /**
     * Fires with a null argument, so listeners get no event data.
     */
    public final void dispatchMajorChange() {
        onMajorChange.fire(null);
    }
}

/*
 * While active, each options change triggers a refresh of the main window's moment model, which
 * invalidates all of its values and reapplies them. The refresh is posted to the current thread
 * controller instead of running inside the event.
 */
package screen.host;

import app.debug.MainFragment;

import kotlin.Unit;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.ObjectEventListener;
import rs.lib.mp.thread.ThreadControllerRegistry;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.moment.MomentModel;

public class WeatherOptionsWatcher {

    private ObjectEventListener optionsListener = new ObjectEventListener() {
        @Override
        public void onEvent(Object o) {
            onOptionsChanged((Event) o);
        }

        public void onOptionsChanged(Event e) {
            // Posting defers the work, so active is read when the task runs rather than when the
            // event fires.
            ThreadControllerRegistry.getCurrentController().post(() -> refreshIfActive());
        }

        private Unit refreshIfActive() {
            if (!active) return null;
            refresh();
            return null;
        }

    };
    private MainFragment fragment;
    private boolean active;
    private char[] charBuffer;
    private int errorCount;
    private StringBuilder logBuffer;
    private int pendingCount;
    private int retryCount;

    public WeatherOptionsWatcher(MainFragment fragment) {
        this.pendingCount = 0;
        this.retryCount = 0;
        this.errorCount = 0;
        this.logBuffer = new StringBuilder();
        this.charBuffer = new char[256];
        this.fragment = fragment;
    }

    /**
     * Invalidation must precede apply so that every value is recomputed.
     */
    private void refresh() {
        MomentModel model = this.fragment.getMainWindow().getMomentContext().getMomentModel();
        model.invalidateAll();
        model.apply();
    }

    public void start() {
        this.active = true;
        YoModel.options.onChange.add(this.optionsListener);
    }

    /**
     * The listener is removed, then one refresh runs directly rather than through a post.
     */
    public void stop() {
        YoModel.options.onChange.remove(this.optionsListener);
        refresh();
    }
}

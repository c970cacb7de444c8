/*
 * Asks the wallpaper engine's surface view to render again whenever the engine's moment model
 * reports a change. setSubscribed adds or removes a single listener on that model's onChange. The
 * listener checks the current thread controller before it requests the render.
 */
package yo.wallpaper;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.ObjectEventListener;
import rs.lib.mp.thread.ThreadControllerRegistry;

import v4.Logger;

import yo.lib.mp.model.location.moment.MomentModel;

public class BackgroundUpdater {
    private boolean subscribed = false;
    private WallpaperController host;
    private ObjectEventListener momentListener = new ObjectEventListener() {
        @Override
        public void onEvent(Object e) {
            onMomentModelChange((Event) e);
        }
        public void onMomentModelChange(Event e) {
            Logger.log("BackgroundUpdate.onMomentModelChange()");
            ThreadControllerRegistry.getCurrentController().checkThread();
            host.getEngine().surfaceView.requestRender();
        }
    };

    public BackgroundUpdater(WallpaperController hostWallpaper) {
        this.host = hostWallpaper;
    }

    public void unsubscribe () {
        setSubscribed(false);
    }

    public void setSubscribed(boolean value) {
        // Setting the same value again returns early, so the listener is never added twice or
        // removed when it is absent.
        if (this.subscribed == value) return;
        this.subscribed = value;
        // The model is looked up on each toggle, so subscribe and unsubscribe must reach the same
        // moment model for the removal to work.
        MomentModel mm = host.getEngine().model.getMomentModel();
        if (!value) {
            mm.onChange.remove(momentListener);
        }
        else {
            mm.onChange.add(momentListener);
        }
    }
}

/*
 * Keeps only a lock-screen flag, written and read through its accessors; the constructor ignores
 * its window, and start and dispose do nothing.
 */
package yo.app.view.ads;

import app.main.YoWindow;

final public class MainWindowBannerController {
    private boolean isOnLockScreen;

    public final boolean isOnLockScreen() {

        return this.isOnLockScreen;
    }

    public final void setOnLockScreen(boolean isOnLockScreen) {
        this.isOnLockScreen = isOnLockScreen;
    }

    public MainWindowBannerController(YoWindow window) {
    }

    public final void dispose() {
    }

    public final void start() {
    }
}

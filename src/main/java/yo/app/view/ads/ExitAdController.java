/*
 * Holds no state: the constructor ignores its window, and start, dispose and openDialog are empty.
 */
package yo.app.view.ads;

import app.debug.MainFragment;

final public class ExitAdController {
    public ExitAdController(MainFragment window) {
    }

    public final void start() {
    }

    public final void dispose() {
    }

    public final void openDialog() {
    }
}

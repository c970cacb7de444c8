/*
 * Coroutine task that runs on the clock's dispatcher.
 */
package yo.lib.mp.model.landscape.saf;

import app.core.Clock;

import rs.lib.mp.task.CoroutineTask;

public final class SaveTextFileTask extends CoroutineTask {
    public SaveTextFileTask() {
        super(Clock.getDispatcher());
    }
}

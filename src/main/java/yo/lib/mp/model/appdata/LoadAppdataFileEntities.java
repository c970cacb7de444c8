/*
 * Coroutine task that reads every row returned by the location queries' getAll from the options
 * database and collects the rows in a list that can be read after the run.
 */
package yo.lib.mp.model.appdata;

import java.util.ArrayList;
import java.util.List;

import app.core.Clock;

import app.model.AppdataFiles;

import rs.lib.mp.task.CoroutineTask;

import yo.lib.mp.model.database.MpOptionsDatabaseAccess;

public final class LoadAppdataFileEntities extends CoroutineTask {
    private final List<AppdataFiles> entities;

    public LoadAppdataFileEntities() {
        // The task is bound to the clock's dispatcher.
        super(Clock.INSTANCE.getDispatcher());
        this.entities = new ArrayList<>();
    }

    @Override
    public void doRun() {
        List<AppdataFiles> files = MpOptionsDatabaseAccess.INSTANCE.getDb().getLocationQueries().getAll().executeAsList();
        // Rows are appended, so running the same instance twice would hold each row twice.
        for (AppdataFiles appdataFiles : files) {
            this.entities.add(appdataFiles);
        }
    }

    /**
     * Returns the field itself, which stays empty until doRun has finished.
     */
    public final List<AppdataFiles> getEntities() {
        return this.entities;
    }
}

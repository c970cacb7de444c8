package app.db.ipc;

/**
 * Implemented by classes that expose an underlying open helper.
 */
public interface SupportDatabaseProvider {
    /**
     * Exposes the open helper behind this object.
     */
    public abstract androidx.sqlite.db.SupportSQLiteOpenHelper getOpenHelper();
}

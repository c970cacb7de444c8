package app.model

/**
 * The appdata_files queries as the database's own query set implements them.
 */
public interface AppdataFilesStore : BitmapCache

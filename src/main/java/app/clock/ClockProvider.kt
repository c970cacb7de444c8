/*
 * Serves the alarms table of a desk clock through a content provider and keeps the alarm scheduler
 * in step with it. query, update and delete all turn the URI and the caller's selection into one
 * SQL filter through whereOf, while insert accepts only the collection URI. Each write that
 * touches at least one row goes through onChanged, which notifies observers of the alarms URI and
 * asks AlarmStateManager to recompute the next alarm. URI matching and the alarms URI are rebuilt
 * from the companion's authority on each use, so setAuthority has to run before the provider is
 * queried.
 */
package app.clock

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import yo.alarm.lib.AlarmStateManager

/**
 * The desk clock's content provider: the host names its authority at start, and the alarm data
 * is reached under it. It keeps the alarms table (hour, minutes, daysofweek, enabled, vibrate,
 * label, ringtone, delete_after_use) in its own database, under `alarms` and `alarms/<id>`, and
 * answers `ringtones` with the app's own alarm sound. Each change is told to the table's
 * observers and to AlarmStateManager, which schedules the next ring.
 */
class ClockProvider : ContentProvider() {
    /**
     * Set in onCreate, which the platform calls before any query or write.
     */
    private lateinit var helper: SQLiteOpenHelper

    override fun onCreate(): Boolean {
        helper = Helper(context!!)
        return true
    }

    /**
     * Directory type for the whole table, item type for one alarm or the ringtone row; other URIs
     * get null rather than an exception.
     */
    override fun getType(uri: Uri): String? = when (matcher.match(uri)) {
        ALARMS -> "vnd.android.cursor.dir/alarms"
        ALARM_ID -> "vnd.android.cursor.item/alarms"
        RINGTONES -> "vnd.android.cursor.item/ringtone"
        else -> null
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        when (matcher.match(uri)) {
            RINGTONES -> {
                // The ringtone list is built in memory, not read from the database: one row, _id
                // 1, titled with the app's own sound.
                val cursor = MatrixCursor(arrayOf("_id", "title"))
                cursor.addRow(arrayOf<Any>(1, "YoWindow"))
                return cursor
            }
            ALARMS, ALARM_ID -> {
                val where = whereOf(uri, selection, selectionArgs)
                val cursor = helper.readableDatabase.query(TABLE, projection, where.first, where.second, null, null, sortOrder)
                // Every alarms cursor watches the collection URI, so the notifyChange in onChanged
                // also refreshes single-alarm cursors.
                cursor.setNotificationUri(context!!.contentResolver, ALARMS_URI)
                return cursor
            }
            else -> throw IllegalArgumentException("Unknown uri: $uri")
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // Inserting at alarms/<id> or ringtones fails require with IllegalArgumentException
        // instead of ignoring the id.
        require(matcher.match(uri) == ALARMS) { "Cannot insert into: $uri" }
        val id = helper.writableDatabase.insert(TABLE, null, values)
        // SQLiteDatabase.insert returns -1 on failure; the caller then gets null and no change is
        // announced.
        if (id < 0) return null
        onChanged()
        return ContentUris.withAppendedId(ALARMS_URI, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val where = whereOf(uri, selection, selectionArgs)
        val count = helper.writableDatabase.update(TABLE, values, where.first, where.second)
        if (count > 0) onChanged()
        return count
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val where = whereOf(uri, selection, selectionArgs)
        val count = helper.writableDatabase.delete(TABLE, where.first, where.second)
        if (count > 0) onChanged()
        return count
    }

    /**
     * The row filter of [uri] and the caller's selection. Arguments given without a selection
     * (the readers' `[null]`) have nothing to bind to and are dropped.
     */
    private fun whereOf(uri: Uri, selection: String?, selectionArgs: Array<String>?): Pair<String?, Array<String>?> {
        // For example, a null selection with args [null] leaves args null, so nothing is passed to
        // bind.
        val args = if (selection == null) null else selectionArgs
        return when (matcher.match(uri)) {
            ALARMS -> Pair(selection, args)
            ALARM_ID -> {
                val id = uri.lastPathSegment!!
                // For alarms/7 with selection "enabled=?" and args ["1"], this gives "_id=? AND
                // (enabled=?)" with ["7", "1"]; the id argument comes first to match its
                // placeholder.
                if (selection == null) Pair("_id=?", arrayOf(id))
                else Pair("_id=? AND ($selection)", arrayOf(id) + (args ?: emptyArray()))
            }
            else -> throw IllegalArgumentException("Unknown uri: $uri")
        }
    }

    private fun onChanged() {
        val context = context!!
        context.contentResolver.notifyChange(ALARMS_URI, null)
        AlarmStateManager.updateNextAlarm(context)
    }

    /**
     * Database version 1; the table is created only when the file is first opened.
     */
    private class Helper(context: Context) : SQLiteOpenHelper(context, "alarms.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLE (_id INTEGER PRIMARY KEY, hour INTEGER NOT NULL, minutes INTEGER NOT NULL, " +
                    "daysofweek INTEGER NOT NULL DEFAULT 0, enabled INTEGER NOT NULL DEFAULT 1, " +
                    "vibrate INTEGER NOT NULL DEFAULT 0, label TEXT NOT NULL DEFAULT '', ringtone TEXT, " +
                    "delete_after_use INTEGER NOT NULL DEFAULT 0)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }

    companion object {
        private const val TABLE = "alarms"
        private const val ALARMS = 1
        private const val ALARM_ID = 2
        private const val RINGTONES = 3

        private var authorityValue = "yo.app.deskclock.provider"

        private val ALARMS_URI: Uri
            get() = getAlarmsUri()

        /**
         * A fresh matcher on each access picks up the current authority, so a URI built under an
         * earlier authority no longer matches and query throws Unknown uri.
         */
        private val matcher: UriMatcher
            get() = UriMatcher(UriMatcher.NO_MATCH).apply {
                addURI(authorityValue, "alarms", ALARMS)
                addURI(authorityValue, "alarms/#", ALARM_ID)
                addURI(authorityValue, "ringtones", RINGTONES)
            }

        @JvmStatic
        fun getAuthority(): String = authorityValue

        @JvmStatic
        fun setAuthority(authority: String) {
            authorityValue = authority
        }

        /** The provider's table of alarms under the current authority. */
        @JvmStatic
        fun getAlarmsUri(): Uri = Uri.parse("content://$authorityValue/alarms")
    }
}

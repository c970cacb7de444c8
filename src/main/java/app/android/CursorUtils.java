/*
 * Reads a string column by name, giving null when the cursor has no such column.
 */
package app.android;

import android.database.Cursor;

public abstract class CursorUtils {
   public static String getStringOrNull(Cursor cursor, String columnName) {
    int columnIndex = cursor.getColumnIndex(columnName);
    return columnIndex == -1 ? null : cursor.getString(columnIndex);
  }
}

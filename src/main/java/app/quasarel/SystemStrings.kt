package app.quasarel

import android.content.res.Resources

/** Utility class to access Android system strings */
object SystemStrings {
    /**
     * Get system string or default if not found
     * @param name Android system string resource name
     * @param defaultValue Default value if string is not found
     */
    @JvmStatic
    fun getSystemStringOrDefault(name: String?, defaultValue: String): String {
        // getIdentifier returns 0 when the android package has no string of that name, and
        // defaultValue is returned.
        val id = Resources.getSystem().getIdentifier(name, "string", "android")
        var res = defaultValue
        if (id != 0) {
            res = Resources.getSystem().getString(id)
        }
        return res
    }
}

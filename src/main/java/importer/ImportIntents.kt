package importer

import android.content.Intent

/**
 * The intent that lets the user pick one picture from storage to make a landscape of (the
 * organizer hands the result's uri to its photo controller as a gallery photo).
 */
object ImportIntents {
    @JvmStatic
    fun create(): Intent {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"
        return intent
    }
}

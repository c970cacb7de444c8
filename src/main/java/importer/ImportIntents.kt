package importer

import android.content.Intent

/** The intent that lets the user pick landscape files (.ywlj and the pictures they hold) to import. */
object ImportIntents {
    @JvmStatic
    fun create(): Intent {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        return intent
    }
}

package app.resources

import android.content.Context
import app.flags.ResourceLocator

/** An XML file among the app's resources (res/xml), by its resource id. */
class XmlResourceLocator(val context: Context, private val resourceId: Int) : ResourceLocator() {

    fun resourceId(): Int = resourceId

    override fun toString(): String = "XmlResourceLocator(resourceId=$resourceId)"
}

package resource

import android.content.Context
import app.flags.ResourceLocator

/**
 * A resource read from the app's raw resources by its id, through the given context.
 */
class ResourceIdLocator(val context: Context, val resourceId: Int) : ResourceLocator() {
    override fun toString(): String = "ResourceIdLocator(resourceId=$resourceId)"
}

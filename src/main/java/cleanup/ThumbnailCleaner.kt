package cleanup

import app.pritavan.LandscapeItem
import com.squareup.picasso.Picasso

/** Forgets the cached thumbnail of a landscape item that left the list, so a later item at that path loads afresh. */
object ThumbnailCleaner {
    @JvmStatic
    fun clear(item: LandscapeItem) {
        val url = item.thumbnailUrl ?: return
        Picasso.get().invalidate(url)
    }
}

/*
 * Loads landscape thumbnails straight into an ImageView by adapting the base loader's listener. A
 * placeholder becomes the view's image resource, cancellation cancels the Picasso request held for
 * that view, and the final request is loaded into the view with the loader's callback.
 */
package app.thumbnail

import android.content.Context
import android.widget.ImageView
import app.pritavan.LandscapeItem
import com.squareup.picasso.Callback
import com.squareup.picasso.RequestCreator

class ViewThumbnailLoader(
    context: Context
) : LandscapeThumbnailLoader(context) {
    /**
     * Loads thumbnail into UI view.
     */
    fun loadIntoView(index: Int, item: LandscapeItem, targetView: ImageView) {
        loadThumbnail(index, item, object : ThumbnailListener {
            override fun onPlaceholder(res: Int) {
                targetView.setImageResource(res)
            }

            override fun onCancel() {
                picasso.cancelRequest(targetView)
            }

            override fun onLoad(request: RequestCreator, callback: Callback) {
                request.into(targetView, callback)
            }
        })
    }
}

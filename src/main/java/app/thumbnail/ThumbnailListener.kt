package app.thumbnail

import com.squareup.picasso.Callback
import com.squareup.picasso.RequestCreator

/**
 * Where a landscape thumbnail goes: the loader tells it that a load starts, gives it the
 * placeholder drawable to show meanwhile, and hands it the Picasso request to run into its own
 * target; onCancel drops a pending request.
 */
interface ThumbnailListener {
    fun onStart() {
    }

    fun onPlaceholder(resId: Int)

    fun onCancel()

    fun onLoad(request: RequestCreator, callback: Callback)
}

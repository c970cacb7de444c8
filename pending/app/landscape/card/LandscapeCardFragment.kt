package app.landscape.card

import android.graphics.Bitmap
import android.widget.ImageView
import app.ads.RewardedAdController
import app.core.Log2
import app.loader.LogMessage
import views.ViewUtils
import rs.lib.mp.event.ObjectEventListener
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeViewItem
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuItem

class LandscapeCardFragment {
    /**
     * One-shot handler. After the first finish event it detaches itself, disposes the ad
     * controller and clears the fragment's reference to it.
     */
    private class RewardFinishListener(
        private val adController: RewardedAdController,
        private val fragment: LandscapeCardFragment
    ) : ObjectEventListener<Any> {
        override fun onEvent(e: Any) {
            // Any event other than FinishEvent throws ClassCastException here.
            onFinish(e as RewardedVideoWithFallbackViewModel.FinishEvent)
        }

        fun onFinish(value: RewardedVideoWithFallbackViewModel.FinishEvent) {
            // The listener is removed before dispose so it is no longer registered on the view
            // model of a disposed controller.
            adController.viewModel.onFinish.removeListener(this)
            fragment.viewModel.onRewardedVideoFinished(value.result)
            adController.dispose()
            // After this the fragment holds no controller, so showing another ad needs a new
            // controller and listener.
            fragment.rewardedVideoAdController = null
        }
    }

    private class DialogShowChangeHandler(private val fragment: LandscapeCardFragment) : (Boolean?) -> Unit {
        override fun invoke(p1: Boolean?) = applyDialogShowChange(p1)

        private fun applyDialogShowChange(value: Boolean?) {
            fragment.onBindingDialogShowChange(value)
        }
    }

    private class BindingTextHandler(private val fragment: LandscapeCardFragment) : (String) -> Unit {
        override fun invoke(p1: String) = applyBindingChange(p1)

        private fun applyBindingChange(s: String) {
            fragment.onBindingChange(s)
        }
    }

    private class BindingChangeHandler(private val fragment: LandscapeCardFragment) : (String) -> Unit {
        override fun invoke(p1: String) = applyBindingChange(p1)

        private fun applyBindingChange(s: String) {
            fragment.onBindingChange(s)
        }
    }

    private class BindingDialogShowHandler(private val fragment: LandscapeCardFragment) : (Boolean?) -> Unit {
        override fun invoke(p1: Boolean?) = applyDialogShowChange(p1)

        private fun applyDialogShowChange(value: Boolean?) {
            fragment.onBindingDialogShowChange(value)
        }
    }

    private class SurpriseItemSelector(
        private val items: List<LandscapeSurpriseMenuItem>,
        private val fragment: LandscapeCardFragment
    ) : (Int) -> Unit {

        override fun invoke(p1: Int) = selectItem(p1)

        private fun selectItem(index: Int) {
            // The index refers to the list captured at construction. An index outside it throws
            // IndexOutOfBoundsException.
            val item = items[index]
            val id = item.id
            fragment.viewModel.onSurpriseSelected(id)
        }
    }

    private class ImageBitmapApplier(private val imageView: ImageView) : (Bitmap?) -> Unit {
        override fun invoke(p1: Bitmap?) = applyBitmap(p1)

        private fun applyBitmap(bitmap: Bitmap?) {
            // A null bitmap leaves the view untouched, including its current scale type.
            bitmap?.let {
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                imageView.setImageBitmap(bitmap)
            }
        }
    }

    private class IndexThenActionRunner(private val fragment: LandscapeCardFragment, private val index: Int, private val action: () -> Unit) :
        () -> Unit {
        /**
         * Scrolls to the index first, then runs the action.
         */
        override fun invoke() {
            fragment.forwardScroll(index)
            action()
        }
    }

    private class CommentAttachAction(private val fragment: LandscapeCardFragment, private val message: LogMessage, private val text: String, private val index: Int) :
        () -> Unit {
        override fun invoke() {
            // The layout callback is registered before the reply opens, so it can catch the layout
            // pass that opening triggers. The scroll then runs against the new height.
            ViewUtils.doOnGlobalLayout(fragment.recyclerView, LayoutLogAction(fragment, index))
            fragment.replyFragment.openReply(message, text)
        }

        private class LayoutLogAction(private val fragment: LandscapeCardFragment, private val index: Int) :
            () -> Unit {
            override fun invoke() {

                // on layout recycler view scroll
                val recyclerView = fragment.recyclerView
                val height = fragment.recyclerView.height
                Log2.logToOutputs("PritaVan::LandscapeCardFragment", "onGlobalLayout: $recyclerView $height")
                // The scroll is repeated after layout, so the target row is positioned with the
                // resized list.
                fragment.forwardScroll(index)
            }
        }
    }

    private class LandscapePropertiesHandler(private val fragment: LandscapeCardFragment) : (LandscapeViewItem) -> Unit {
        override fun invoke(p1: LandscapeViewItem) = applyPropertiesSection(p1)

        private fun applyPropertiesSection(landscapeItem: LandscapeViewItem) {
            fragment.updateLandscapePropertiesSection(landscapeItem)
        }
    }

    private class CommentTextHandler(private val fragment: LandscapeCardFragment) : (String) -> Unit {
        override fun invoke(p1: String) = submitComment(p1)

        private fun submitComment(text: String) {
            fragment.commentsViewModel.updateName(text)
        }
    }

    private class CommentsRefreshAction(private val fragment: LandscapeCardFragment) : () -> Unit {
        override fun invoke() {
            fragment.commentsViewModel.cancelSignIn()
        }
    }
}

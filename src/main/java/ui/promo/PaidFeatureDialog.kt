/*
 * Shows the FeatureUnlockPrompt as an AlertDialog hosted by the fragment's activity. onUnlock
 * stores the open-feature callback, inflates the layout and shows or hides sections according to
 * unlocked, hasDaysLeft, purchasable and isRewardAvailable. It then shows the dialog, whose
 * buttons lead to the store, the callback, a rewarded video or the dismiss action. onPurchase
 * creates the rewarded-video controller that isRewardAvailable checks, so it must run before
 * onUnlock for the video option to appear. The controller is released when its finish event
 * arrives or the dialog is dismissed. onUpdate, onOpened and onPurchaseChanged use the lateinit
 * dialog, so they need onUnlock to have run first.
 */
package ui.promo

import android.app.Dialog
import android.content.DialogInterface
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import app.ads.RewardedAdController as AdVideoController

import app.flags.AppBuildInfo

import app.resources2.IconIds

import i18n.Strings

import com.google.android.material.button.MaterialButton
import com.squareup.picasso.Picasso

import color.ColorUtil

import promo.FeatureUnlockPrompt

import rs.lib.mp.event.ObjectEventListener

import store.StoreNavigator

import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel
import yo.lib.mp.model.ui.AndroidImages

class PaidFeatureDialog(
    private val fragment: Fragment,
    featureName: String?,
    description: String?,
    durationDays: Int
) : FeatureUnlockPrompt(featureName, description, durationDays) {

    /**
     * Non-null only from onPurchase until the finish event or the dialog dismissal.
     */
    private var videoController: AdVideoController? = null
    /**
     * Reading this before onUnlock assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var dialog: Dialog

    override fun onUnlock(callback: () -> Unit) {
        // Stored for the Try button and the watch-video fallback.
        this.openFeatureCallback = callback
        val hostActivity = getHostActivity()
        val inflater = LayoutInflater.from(hostActivity)
        val view = inflater.inflate(R.layout.paid_feature_dialog_layout, null)

        val orientation = getHostActivity().getResources().getConfiguration().orientation
        val isPortrait = orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT

        val yowindowBox = view.findViewById<View>(R.id.yowindow_box)
        // The branding box appears only while not unlocked.
        yowindowBox.visibility = if (!unlocked) View.VISIBLE else View.GONE

        if (!unlocked) {
             val appName = view.findViewById<View>(R.id.app_name) as TextView
             appName.text = Strings.translate("YoWindow Weather")
        }

        val title = view.findViewById<TextView>(R.id.title)
        title.visibility = if (featureName != null) View.VISIBLE else View.GONE
        if (featureName != null) {
            title.text = featureName
        }

        val summary = view.findViewById<TextView>(R.id.summary)
        // The summary needs a description and is also hidden in landscape on compact layouts.
        summary.visibility = if (this.description != null) {
            if (isPortrait || !AppBuildInfo.isCompactLayout()) View.VISIBLE else View.GONE
        } else {
            View.GONE
        }
        if (this.description != null) {
            summary.text = this.description
        }

        // The local shadows the inherited property and falls back to a translated default. adText
        // is always hidden but still gets the text.
        val actionLabel = actionLabel ?: Strings.translate("Remove limitations")
        val adText = view.findViewById<TextView>(R.id.full_version_description)
        adText.visibility = View.GONE 
        adText.text = actionLabel

        val dialogBuilder = AlertDialog.Builder(getHostActivity())
        dialogBuilder.setView(view)
        dialogBuilder.setCancelable(true)
        
        val dialog = dialogBuilder.create()
        this.dialog = dialog
        // dismissListener and cancelListener are property initializers, so they exist by the time
        // onUnlock runs.
        dialog.setOnDismissListener(dismissListener)
        dialog.setOnCancelListener(cancelListener)

        val addButton = view.findViewById<MaterialButton>(R.id.add_button)
        addButton.text = unlockLabel
        addButton.setOnClickListener { onAddClick(it) }

        // Stays -1 when there is no subtitle image.
        var imageId = -1
        val imageView = view.findViewById<ImageView>(R.id.image)
        val subtitleName = subtitle
        if (subtitleName != null) {
            imageId = AndroidImages.get(subtitleName)
            imageView.setImageDrawable(ContextCompat.getDrawable(getHostActivity(), imageId))
            imageView.setOnClickListener { onImageClick(it) }
        }

        // Unlike the summary, the image depends only on portrait orientation and a subtitle, not
        // on the compact flag.
        imageView.visibility = if (subtitle != null && isPortrait) View.VISIBLE else View.GONE

        val languageCode = resolveLanguage()
        if (languageCode != null) {
            // Remote image such as headline "h" and code "en" → "h/en.jpg", with the local
            // drawable as placeholder.
            val url = headline + "/" + languageCode + ".jpg"
            Picasso.get().load(url).fit().placeholder(imageId).into(imageView)
        }

        view.findViewById<View>(R.id.trial_box).visibility = if (hasDaysLeft) View.VISIBLE else View.GONE

        if (hasDaysLeft) {
            val daysLeftNotice = view.findViewById<TextView>(R.id.trial_days_left_notice)
            
            val text: CharSequence?
            if (daysLeft == 1) {
                text = finalDayText
                daysLeftNotice.setBackgroundColor(ColorUtil.toArgb(0xaf1900))
                daysLeftNotice.setTextColor(-1)
            } else {
                text = daysLeftText
            }
            
            daysLeftNotice.text = text

            val tryButton = view.findViewById<Button>(R.id.try_button)
            tryButton.text = tryLabel
            tryButton.setOnClickListener { onTryClick(dialog, it) }
        }

        val rewardBox = view.findViewById<View>(R.id.reward_box)
        // First follows unlocked. Inside, it is narrowed further to unlocked with no trial days
        // left.
        rewardBox.visibility = if (unlocked) View.VISIBLE else View.GONE

        if (unlocked) {
            val rewardConfigured = !hasDaysLeft
            rewardBox.visibility = if (rewardConfigured) View.VISIBLE else View.GONE
            
            if (rewardConfigured) {
                val watchReviewHint = view.findViewById<TextView>(R.id.watch_reward_text)
                watchReviewHint.text = hint
                // When no reward is available, the hint is hidden and the button shows tryLabel.
                // onWatchVideoClick then acts like Try.
                watchReviewHint.visibility = if (isRewardAvailable()) View.VISIBLE else View.GONE
                
                val watchButton = view.findViewById<MaterialButton>(R.id.watch_reward_video)
                watchButton.text = if (isRewardAvailable()) Strings.labels.watchVideo() else tryLabel
                
                if (isRewardAvailable()) {
                    watchButton.setIcon(ContextCompat.getDrawable(getHostActivity(), IconIds.icon20))
                }
                watchButton.setOnClickListener { onWatchVideoClick(dialog, it) }
            }
        }

        // secondaryLabel falls back to notNowLabel, and the underline covers the whole text.
        var notNow = secondaryLabel
        if (notNow == null) notNow = notNowLabel
        
        val spannable = SpannableString(notNow)
        spannable.setSpan(UnderlineSpan(), 0, spannable.length, 0)
        
        val notNowView = view.findViewById<TextView>(R.id.not_now)
        // The not-now link appears only when purchasable.
        notNowView.visibility = if (!purchasable) View.GONE else View.VISIBLE
        notNowView.text = spannable
        notNowView.setOnClickListener { onNotNowClick(it) }

        // Touching outside cancels, which runs onCancelled and then onDismissed.
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    private val dismissListener = DialogInterface.OnDismissListener { di -> onDismissed(di) }
    
    private val cancelListener = DialogInterface.OnCancelListener { di -> onCancelled(di) }

    private fun onAddClick(view: View) {
        // The add button and the image open the store with the same arguments.
        StoreNavigator.openStore(getHostActivity(), this.durationDays, 23)
    }

    private fun onImageClick(view: View) {
        StoreNavigator.openStore(getHostActivity(), this.durationDays, 23)
    }

    private fun onTryClick(dialog: Dialog, view: View) {
        openFeatureCallback.invoke()
        dialog.dismiss()
    }

    private fun onWatchVideoClick(dialog: Dialog, view: View) {
        // Availability is checked again at click time, because the controller may have been
        // released since the layout was built.
        if (isRewardAvailable()) {
            showRewardedAd()
        } else {
             openFeatureCallback.invoke()
             dialog.dismiss()
        }
    }

    private fun showRewardedAd() {
        checkNotNull(videoController).show()
    }

    private fun onNotNowClick(view: View) {
        dismissAction.invoke()
    }

    override fun onUpdate() {
        // Dismissing runs the onDismissed cleanup. onOpened below cancels instead, so onCancelled
        // runs first.
        dialog.dismiss()
    }

    override fun onOpened() {
        dialog.cancel()
    }

    override fun onPurchase() {
        val controller = AdVideoController(getHostActivity())
        // The listener removes itself first, so it handles only one finish event. It passes the
        // result on, then releases the controller and clears videoController.
        val listener = object : ObjectEventListener<RewardedVideoWithFallbackViewModel.FinishEvent> {
             override fun onEvent(value: RewardedVideoWithFallbackViewModel.FinishEvent) {
                 controller.viewModel().onFinish.removeListener(this)
                 handleRewardResult(value.result)
                 controller.release()
                 videoController = null
                 controller.release()
             }
        }
        controller.viewModel().onFinish.addListener(listener)
        videoController = controller
    }

    fun isRewardAvailable(): Boolean {
        // Needs both a live controller and YoModel.ad.canRequestAds.
        return videoController != null && YoModel.ad.canRequestAds
    }

    override fun onPurchaseChanged(z: Boolean) {
        if (z) {
            // hide keeps the dialog alive without firing the dismiss listener, so the controller
            // and dispatcher stay as they are.
            dialog.show()
        } else {
            dialog.hide()
        }
    }

    private fun onDismissed(di: DialogInterface) {
        // Dismiss cleanup: releases any pending controller and clears everything from the
        // inherited dispatcher.
        videoController?.release()
        videoController = null
        dispatcher.removeAll()
    }

    private fun onCancelled(di: DialogInterface) {
        // onCancel is optional. The dismiss cleanup follows through the dismiss listener.
        onCancel?.invoke()
    }

    private fun getHostActivity(): FragmentActivity {
        // requireActivity throws IllegalStateException when the fragment is not attached.
        return fragment.requireActivity()
    }
}

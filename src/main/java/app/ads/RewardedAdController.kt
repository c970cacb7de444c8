/*
 * Drives a rewarded video with interstitial fallback through RewardedVideoWithFallbackViewModel
 * for one activity. From construction on, the view model's ad-load wait events open a loading
 * dialog, count its seconds down and dismiss it. start subscribes handlers that show the rewarded
 * video or interstitial owner on the activity, then asks the view model to show. The finish event
 * removes those handlers again, and dispose removes the wait handlers and disposes the view model.
 */
package app.ads

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.image.Checks
import i18n.Strings
import app.resources2.MenuIds
import app.resources2.ViewIds
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel
import java.util.concurrent.TimeUnit

class RewardedAdController(private val activity: Activity) {
    private var loadingDialog: AlertDialog? = null
    /**
     * Set only when a load wait starts, so a tick event must not arrive before the start event.
     */
    private lateinit var progressText: TextView
    val viewModel = RewardedVideoWithFallbackViewModel()

    init {
        viewModel.onAdLoadWaitStarted.subscribe(::onAdLoadStarted)
        viewModel.onAdLoadWaitTick.subscribe(::onAdLoadWaitTick)
        viewModel.onAdLoadWaitFinished.subscribe(::onAdLoadWaitFinish)
    }

    private fun finish(event: Any?) {
        viewModel.onShowRewardedVideo.unsubscribe(::showRewardedVideo)
        viewModel.onShowInterstitial.unsubscribe(::showInterstitial)
        viewModel.onFinish.unsubscribe(::finish)
    }

    private fun onAdLoadStarted(event: Any?) {
        val builder = AlertDialog.Builder(activity)
        val dialogView = (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            MenuIds.menu07, null, false
        )
        progressText = dialogView.findViewById(ViewIds.view22)
        // 10000 ms converts to 10 seconds, so the dialog opens showing 10.
        progressText.text =
            Strings.localize(TimeUnit.MILLISECONDS.toSeconds(10000L).toString())
        builder.setView(dialogView)
        // Cancelling the dialog ends the flow with result code 6, then cancels the view model.
        builder.setOnCancelListener {
            viewModel.finish(RewardedVideoResult(6))
            viewModel.cancel()
        }
        val dialog = builder.create()
        // The transparent window background leaves only the inflated layout visible.
        checkNotNull(dialog.window).setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        loadingDialog = dialog
    }

    private fun onAdLoadWaitFinish(event: Any?) {
        Checks.assertTrue(loadingDialog != null, "Dialog null")
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    private fun onAdLoadWaitTick(event: Any?) {
        // Remaining seconds: after 3 waited seconds this shows 10 - 3 = 7.
        progressText.text =
            (TimeUnit.MILLISECONDS.toSeconds(10000L) - viewModel.waitedSeconds).toString()
    }

    private fun showInterstitial() {
        (viewModel.interstitialOwner as InterstitialAdOwner).show(activity)
    }

    private fun showRewardedVideo() {
        (viewModel.rewardedVideoOwner as RewardedAdOwner).show(activity)
    }


    fun dispose() {
        viewModel.onAdLoadWaitStarted.unsubscribe(::onAdLoadStarted)
        viewModel.onAdLoadWaitTick.unsubscribe(::onAdLoadWaitTick)
        viewModel.onAdLoadWaitFinished.unsubscribe(::onAdLoadWaitFinish)
        viewModel.dispose()
    }

    fun viewModel() = viewModel

    fun show() = start()

    fun release() = dispose()

    fun start() {
        viewModel.onShowRewardedVideo.subscribe(::showRewardedVideo)
        viewModel.onShowInterstitial.subscribe(::showInterstitial)
        viewModel.onFinish.subscribe(::finish)
        viewModel.show()
    }
}

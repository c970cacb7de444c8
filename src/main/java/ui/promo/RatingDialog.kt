/*
 * Shows a rating prompt and routes the vote either to a support request or to the review flow.
 * Unlimited editions skip the dialog and go straight to review. A remote-config flag decides
 * whether a rating bar is shown. A timer started on show records the prompt as seen when it fires,
 * and cancelling resets it.
 */
package ui.promo

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.telemetry.Analytics
import app.debug.MainFragment
import i18n.Strings
import app.time.TimeUtils
import app.time.Timer
import rs.lib.mp.event.ObjectEventListener
import yo.app.R
import yo.lib.mp.model.Edition
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class RatingDialog(private val fragment: MainFragment) : DialogInterface.OnClickListener {
    private val timer: Timer
    private lateinit var dialog: AlertDialog
    /**
     * With the default of 4, a rating of 3.5 sends a support request, while 4 or 0 goes to the
     * review flow.
     */
    private var minRating = 4
    private val seenListener = RateSeenListener()

    init {
        // The listener on this timer writes rateSeenGmt when it fires, so only a dialog left open
        // long enough counts as seen.
        timer = Timer(2000)
        timer.event.addListener(seenListener)
    }

    private fun handleRating(rating: Float) {
        // A low non-zero rating asks for feedback, anything else goes to the review flow
        if (rating != 0f && rating < minRating) {
            // Low ratings skip rateClickedGmt; only rateSeenGmt is written below.
            fragment.mainWindow.infoController.sendSupportRequest()
        } else {
            GeneralOptions.rateClickedGmt = TimeUtils.now()
            fragment.askForReview()
        }
        dialog.dismiss()
        GeneralOptions.rateSeenGmt = TimeUtils.now()
    }

    private val activity: Activity
        get() =
            fragment.requireActivity()

    /**
     * The listener is not re-added elsewhere, so after stop a later show no longer marks the
     * prompt seen when the timer fires.
     */
    fun stop() {
        timer.event.removeListener(seenListener)
        timer.reset()
    }

    fun setMinRating(value: Int) {
        minRating = value
    }

    fun show() {
        // The unlimited edition never sees the dialog and logs no analytics event.
        if (YoModel.edition == Edition.UNLIMITED) {
            fragment.askForReview()
            return
        }
        Analytics.logEvent("show_rate_five_star", null)
        val trickEnabled = YoModel.remoteConfig.getBoolean("five_star_trick")
        val builder = AlertDialog.Builder(activity)
        val view = View.inflate(activity, R.layout.five_star_dialog_layout, null)
        (view.findViewById<View>(R.id.title) as TextView).text = Strings.localize("Rate YoWindow")
        // When the bar is hidden and its rating is 0, a vote falls into the review branch of
        // handleRating.
        val ratingBar = view.findViewById<View>(R.id.ratingBar) as RatingBar
        if (trickEnabled) {
            ratingBar.visibility = View.VISIBLE
        } else {
            ratingBar.visibility = View.GONE
        }
        (view.findViewById<View>(R.id.text_thanks) as TextView).text = Strings.localize("Thank you!") + " :-)"
        val button = view.findViewById<View>(R.id.rate_button) as Button
        button.text = Strings.localize("Vote!")
        // When the rating bar is shown, the vote button stays hidden until it reports a change, so
        // the first vote always carries a user-chosen rating.
        button.visibility = if (trickEnabled) View.GONE else View.VISIBLE
        button.setOnClickListener(View.OnClickListener {
            handleRating(ratingBar.rating)
            dialog.dismiss()
        })
        ratingBar.onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener { ratingBar, rating, fromUser ->
            button.visibility = View.VISIBLE
        }
        builder.setView(view)
        // Cancelling resets the timer, so a prompt closed before it fires is not recorded by it.
        builder.setOnCancelListener { timer.reset() }
        dialog = builder.create()
        dialog.show()
        timer.start()
    }

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialog.dismiss()
    }

    class RateSeenListener : ObjectEventListener<Any?> {
        fun markSeen(timer: Timer) {
            GeneralOptions.rateSeenGmt = TimeUtils.now()
        }

        override fun onEvent(e: Any?) {
            // The event is cast to Timer, although markSeen only writes the current time.
            markSeen(e as Timer)
        }
    }

    companion object
}

package subscription

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * The intent that opens the store's subscription management page for this app, where the user
 * can change or cancel the subscription.
 */
object SubscriptionSettings {
    @JvmStatic
    fun createIntent(context: Context): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?package=" + context.packageName))
}

/*
 * Inflates a plain loading card that the onboarding controller shows while it waits for location
 * detection.
 */
package app.ui.permission

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.activity.BaseCardFragment
import yo.app.R

class LoadingFragment : BaseCardFragment() {
    init {
        setLogTag("LoadingFragment")
    }

    override fun isAlwaysReady(): Boolean {
        return false
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.loading_fragment,
            container, false)
    }
}

// Stand-in for Play Core's install state, which is not served here: only the member the app calls.
package com.google.android.play.core.install

class InstallState(private val status: Int) {
    fun installStatus(): Int = status
}

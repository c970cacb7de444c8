/*
 * Tests night mode by masking uiMode down to its night bits and comparing the result with
 * UI_MODE_NIGHT_YES.
 */
package app.android

import android.content.res.Configuration

val Configuration.isNightMode: Boolean
    get() = uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

object ConfigurationExtensions {
    fun isNightMode(configuration: Configuration): Boolean = configuration.isNightMode
}

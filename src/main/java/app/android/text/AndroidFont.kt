/*
 * Font metrics for Android that create a GlyphCache only when Strings.useAndroidTextLayout is true
 * at construction; otherwise glyphCache stays null.
 */
package app.android.text

import app.text2.FontManager
import app.text2.FontMetrics
import app.text2.FontStyle
import i18n.Strings

class AndroidFont(fontManager: FontManager, style: FontStyle) : FontMetrics(fontManager, style) {
    var glyphCache: GlyphCache? = null
        private set

    init {
        if (Strings.useAndroidTextLayout) {
            glyphCache = GlyphCache(this)
        }
    }
}

/*
 * Font manager whose createFontCache always builds an AndroidFont bound to this manager, ignoring
 * the manager argument.
 */
package app.android.text

import app.text2.FontManager
import app.text2.FontMetrics
import app.text2.FontStyle
import rs.lib.mp.pixi.MpPixiRenderer

class AndroidFontManager(val renderer: MpPixiRenderer) : FontManager() {
    override fun createFontCache(manager: FontManager, style: FontStyle): FontMetrics = AndroidFont(this, style)
}

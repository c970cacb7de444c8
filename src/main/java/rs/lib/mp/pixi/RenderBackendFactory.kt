/*
 * Creates the stage's font-manager render backend, always the Android one.
 */
package rs.lib.mp.pixi

import app.android.text.AndroidFontManager
import app.text2.FontManager

object RenderBackendFactory {
    fun createRenderBackend(renderer: MpPixiRenderer): FontManager = AndroidFontManager(renderer)
}

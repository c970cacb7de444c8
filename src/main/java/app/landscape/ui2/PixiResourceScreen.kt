/*
 * Subclasses UiAtlasLoader without adding behavior, passing the renderer and both the PNG and
 * binary resource locators straight to its constructor.
 */
package app.landscape.ui2

import app.flags.ResourceLocator
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.UiAtlasLoader

class PixiResourceScreen(
    renderer: MpPixiRenderer,
    pngResourceLocator: ResourceLocator,
    binResourceLocator: ResourceLocator
) : UiAtlasLoader(
    renderer,
    pngResourceLocator,
    binResourceLocator
)

package rs.lib.mp.pixi

import app.text2.RenderBackend
import render.RenderBackendImpl

object RenderBackendFactory {
    /**
     * Every call builds a new backend; PixiStage keeps one through its lazy property.
     */
    fun createRenderBackend(renderer: MpPixiRenderer): RenderBackend = RenderBackendImpl(renderer)
}

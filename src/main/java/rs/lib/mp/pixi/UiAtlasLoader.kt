/*
 * Loads the UI atlas through TextureAtlasLoadTask and picks scale and quality level from the
 * platform version and dpi. Each loaded atlas is wrapped as a UiAtlas, which getUiAtlas returns.
 */
package rs.lib.mp.pixi

import app.AppInfo
import app.flags.ResourceLocator
import app.function.FbAtlas as AtlasStructure
import app.core.Log2
import rs.lib.mp.task.TaskEvent

/**
 * Loads ui atlas
 */
open class UiAtlasLoader: TextureAtlasLoadTask {
    constructor(renderer: MpPixiRenderer, pngResourceLocator: ResourceLocator, binResourceLocator: ResourceLocator):
            super(renderer, pngResourceLocator, binResourceLocator, 2)

    @JvmField
    var dpi = getDefaultDpi()

    init {
        scale = 1f

        val platformVersion = AppInfo.platform.version
        // Platform version 5 scales by the ratio of the density scales for 5 and 4. Every other
        // version keeps a scale of 1.
        if (platformVersion == 5) {
            scale = DensityUtils.INSTANCE.getDensityScale(5) / DensityUtils.INSTANCE.getDensityScale(4)
        }
        this.premultiplied = true
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        isSuccess()
    }

    override fun doInit() {
        val densityScale = DensityUtils.INSTANCE.getDensityScale(this.dpi)
        this.qualityLevel = 1024
        // A dpi above 2 doubles the quality level to 2048. The log line reports this value as
        // minHeight.
        if (dpi > 2){
            this.qualityLevel = 2048
        }
        Log2.debug("dpi=${DensityUtils.INSTANCE.getDensityName(dpi)}, minHeight=${this.qualityLevel}, ")
        super.doInit()
    }

    override fun newAtlas(texture:Texture, structure: AtlasStructure, quality:Int): AtlasRegionMap {
        Log2.debug("uiAtlasTexture=${texture.width}, ${texture.height}, ")
        return UiAtlas(texture, structure, quality)
    }

    fun getUiAtlas(): UiAtlas {
        // The cast holds for atlases this loader made, because newAtlas always builds a UiAtlas.
        return requireAtlas() as UiAtlas
    }

    companion object {
        fun getDefaultDpi(): Int {
            val v = AppInfo.platform.version
            // Version 5 maps to dpi 4. Other versions are used directly as the dpi.
            return if (v == 5) 4 else v
        }
    }

}

/*
 * Holds the shared sky and landscape textures, loaded as one lazily built CompositeTask. Reading
 * bundleTask runs the lazy block, which assigns every lateinit task field and adds each one to the
 * composite. Reading any of those fields earlier throws UninitializedPropertyAccessException.
 * waterTexture checks that waveTextureTask is assigned before using it. disposeAll releases
 * textures and tasks only once the bundle reports success.
 */
package app.scene

import rs.lib.mp.pixi.BitmapTaskBase
import rs.lib.mp.pixi.BitmapTextureTaskFactory
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.CompositeTask

class TextureRepo(val renderer: MpPixiRenderer) {

    lateinit var skyAtlasTask: TextureAtlasLoadTask
    lateinit var overcastTextureTask: BitmapTaskBase

    lateinit var starTextureTask: BitmapTaskBase

    lateinit var waveTextureTask: BitmapTaskBase
    /** The wave texture that water sheets draw with; null until the bundle has loaded. */
    val waterTexture: rs.lib.mp.pixi.Texture? get() = if (::waveTextureTask.isInitialized) waveTextureTask.texture else null

    lateinit var rainTextureTask: BitmapTaskBase
    lateinit var snowTextureTask: BitmapTaskBase
    lateinit var landscapeShareTask: SpriteTreeLoadTask
    lateinit var rainbowTextureTask: BitmapTaskBase
    lateinit var aircraftsTask: SpriteTreeLoadTask

    /**
     * Lazy, so no loader task exists until bundleTask is first read. The block runs once, so each
     * field is assigned exactly once.
     */
    private val bundle = lazy {
        val task = CompositeTask()
        task.name = "YCoreTextureRepo"

        val dir = "landscape/sky"
        // Names are built from dir, e.g. the atlas becomes "landscape/sky/sky" and the star image
        // "landscape/sky/star.png".
        val landscapesAtlasName = "$dir/sky"

        //textures
        skyAtlasTask = TextureAtlasLoadTask(renderer, landscapesAtlasName, 4)
        task.add(skyAtlasTask)

        // Sprite trees and the wave image live under this folder, e.g. the wave path is
        // "landscape/share/wave.png".
        val landscapeSharePath = "landscape/share"
        landscapeShareTask = SpriteTreeDiskLoadTask(renderer, "$landscapeSharePath/landscape_share", 4)
        task.add(landscapeShareTask)
        // aircrafts
        aircraftsTask = SpriteTreeDiskLoadTask(renderer, "$landscapeSharePath/aircrafts", 4)
        task.add(aircraftsTask)

        val overcastPath = "$dir/oc1.png"
        overcastTextureTask = BitmapTextureTaskFactory.createFromPath(renderer, overcastPath)
        overcastTextureTask.quality = 34
        task.add(overcastTextureTask)

        val starImagePath = "$dir/star.png"
        starTextureTask = BitmapTextureTaskFactory.createFromPath(renderer, starImagePath)
        starTextureTask.quality = 2
        task.add(starTextureTask)


        val wavePath = "$landscapeSharePath/wave.png"
        waveTextureTask = BitmapTextureTaskFactory.createFromPath(renderer, wavePath)
        waveTextureTask.quality = 4
        task.add(waveTextureTask)

        val rainImagePath = "$dir/rain.png"
        rainTextureTask = BitmapTextureTaskFactory.createFromPath(renderer, rainImagePath)
        rainTextureTask.quality = 2
        task.add(rainTextureTask)

        val snowImagePath = "$dir/snow.png"
        snowTextureTask = BitmapTextureTaskFactory.createFromPath(renderer, snowImagePath)
        snowTextureTask.quality = 2
        task.add(snowTextureTask)

        val rainbowGradientPath = "$dir/rainbow_gradient.png"
        rainbowTextureTask = BitmapTextureTaskFactory.createFromPath(renderer, rainbowGradientPath)
        rainbowTextureTask.quality = 4
        task.add(rainbowTextureTask)
        task
    }

    val bundleTask: CompositeTask get() = bundle.value

    fun disposeAll() {
        // Reading bundleTask here builds the bundle if it was never read. A bundle that has not
        // succeeded gets nothing disposed.
        if (bundleTask.isSuccess) {
            skyAtlasTask.dispose()

            // For bitmap tasks the texture is disposed before its task. Atlas and sprite-tree
            // tasks are disposed through the task alone.
            overcastTextureTask.requireTexture().dispose()
            overcastTextureTask.dispose()

            starTextureTask.requireTexture().dispose()
            starTextureTask.dispose()

            waveTextureTask.requireTexture().dispose()
            waveTextureTask.dispose()

            rainTextureTask.requireTexture().dispose()
            rainTextureTask.dispose()

            snowTextureTask.requireTexture().dispose()
            snowTextureTask.dispose()

            landscapeShareTask.dispose()
            aircraftsTask.dispose()
            rainbowTextureTask.requireTexture().dispose()
            rainbowTextureTask.dispose()
            // The composite itself is disposed last, after each child.
            bundleTask.dispose()
        }
    }

}

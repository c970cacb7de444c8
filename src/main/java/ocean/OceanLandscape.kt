/*
 * Builds an ocean landscape from a water layer, an OceanLandscape2 life part, a seagull CrowFlock
 * and a reflection layer, all created in doInit. onPrepare sets up the projection and sky
 * reflection, then applies the custom JSON flags "sand", "fishAndShips" and "ice". onEnter
 * configures the water layer from those flags and from device support and places it beneath the
 * container's other children. The life part is shown only when fishAndShips is on and winter ice
 * is absent, and this is re-checked on info and context changes. Preloading fetches an ocean sound
 * pack, an appdata sound file and the water resources.
 */
package ocean

import app.core.Clock
import app.flags.AppBuildInfo
import gl.particles.Projection2
import app.gpu.GpuInfo
import landscape2.Landscape
import landscape2.LandscapeReflection
import landscape2.LandscapeView3
import landscape2.MpColors
import rs.lib.mp.file.FsFile
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.DeferredTask
import rs.lib.mp.task.DelayedTask
import rs.lib.mp.task.TaskEvent
import app.sky.ClassicSky
import app.water.OceanSoundPart
import app.water.WaterLayer
import app.water.WaterLoadTask
import app.landscape.widgets.CrowFlock
import yo.lib.mp.model.appdata.AppdataFileDownloadTask
import yo.lib.mp.model.landscape.LandscapeInfoDelta

class OceanLandscape : Landscape() {
    lateinit var waterLayer: WaterLayer
    lateinit var life: OceanLandscape2
    private lateinit var birds: CrowFlock
    lateinit var reflection: LandscapeReflection
    var dataTask: OceanSoundPart.OceanLoopSound? = null
    var resultFile: FsFile? = null
    private var hasFishAndShips = false

    companion object {
        /**
         * Android below SDK 24 is rejected, and screens whose larger side is at least 1400 need a
         * known GPU with gpPerSec of 3 or more. For example, a 1080x1920 screen with gpPerSec 2.5
         * gets false, while an unrecognised GPU passes.
         */
        fun isSupported(): Boolean {
            val info = AppBuildInfo
            if (info.platform == "Android" && info.sdkVersion < 24) return false
            if (Math.max(info.screenWidth, info.screenHeight) >= 1400) {
                val spec = GpuInfo.findCurrentGpu()
                if (spec != null && spec.gpPerSec < 3f) return false
            }
            return true
        }
    }

    private fun applyCustomJson() {
        // Requires info to be set, since checkNotNull throws otherwise; called from onPrepare and
        // onInfoChanged.
        val json = checkNotNull(info).customJson

        val sand = JsonUtils.getBoolean(json, "sand", true)
        waterLayer.beachEnabled = sand

        val fishAndShips = JsonUtils.getBoolean(json, "fishAndShips", true)
        hasFishAndShips = fishAndShips
        // Changes the flock only when the wanted state differs from its current parent state, so
        // it is never added twice.
        if (fishAndShips != (birds.parent != null)) {
            if (hasFishAndShips) rootPart.addChild2(birds)
            else rootPart.removeChild2(birds)
        }

        val ice = JsonUtils.getBoolean(json, "ice", false)
        waterLayer.iceEnabled = ice
    }

    /**
     * Despite the name, this toggles the life part: with fishAndShips on, a "winter" season and
     * ice enabled, wantsLife is false and life is removed.
     */
    private fun updateBirdsVisibility() {
        val isWinter = context.day.seasonId == "winter"
        val hasIce = isWinter && waterLayer.iceEnabled
        val wantsLife = hasFishAndShips && !hasIce
        if (wantsLife == (life.parent != null)) return
        if (wantsLife) rootPart.addChild2(life)
        else rootPart.removeChild2(life)
    }


    override fun doDispose() {
        waterLayer.dispose()
        // The cancel runs later on the main thread and reads dataTask at that point.
        Clock.mainThreadInstance().post {
            dataTask?.cancel()
        }
        super.doDispose()
    }

    override fun doInit() {
        scene = LandscapeView3(this)
        scene.positionX = 0f; scene.positionY = 0f
        scene.setScale4(1f)
        waterLayer = WaterLayer(scene)
        // The life part is built on the water layer, so the layer must exist first.
        life = OceanLandscape2(waterLayer)
        rootPart.addChild2(life)

        birds = CrowFlock(300f, "birds", "life")
        birds.setYOffset(-100f)
        birds.birdType = "seagull"
        birds.setXOffset(0f)

        rootPart.addChild2(birds)




        reflection = LandscapeReflection(context)
        // Frame 4 gets a fixed set of wallpaper colors.
        if (context.frame == 4)
            wallpaperColorHolder.updateFromMpColors(MpColors(-12029034, -9660233, -9261852))
    }

    override fun takeShot(shotId: String, callback: Runnable) {
        // Resets vessels to their initial set before the callback runs synchronously.
        life.clearVessels()
        life.spawnInitialVessels()
        callback.run()
    }

    override fun onEnter() {
        val json = checkNotNull(info).customJson

        val sand = JsonUtils.getBoolean(json, "sand", true)
        val ice = JsonUtils.getBoolean(json, "ice", false)

        val c = rootPart.getContainer()
        val waterLayer = waterLayer
        // Connects the reflection that was added to the landscape in onPrepare.
        waterLayer.reflection = reflection
        waterLayer.x = 0f
        waterLayer.y = 0f
        waterLayer.setSize(getSceneWidth().toFloat(), getSceneHeight().toFloat())
        val fullSupport = isSupported()
        waterLayer.sssEnabled = fullSupport
        waterLayer.beachEnabled = sand
        waterLayer.deepWater = false
        waterLayer.foamLocal = true
        waterLayer.foamGlobal = fullSupport
        waterLayer.foamShadow = fullSupport
        // Interaction needs both a half-float color buffer and full device support.
        waterLayer.interactive = GlCapabilities.INSTANCE.isColorBufferHalfFloat and fullSupport
        waterLayer.iceEnabled = ice
        // Index 0 keeps the water behind every other child of the container.
        c.addChildAt(waterLayer, 0)


    }

    override fun trackEvent(trackId: String) {
        // Vessels are cleared before life is told which track started.
        life.clearVessels()
        life.onTrackStarted(trackId)
    }


    override fun onPrepare() {
        // A horizon of minus the scene height and an origin at the scene height, scaled by 25.
        projector = Projection2()
        projector.scaleFactor = 25f
        projector.horizon = -getSceneHeight().toFloat()
        projector.originY = getSceneHeight().toFloat()

        addChildAt(reflection, 0)
        val reflectionActor = ClassicSky.ClassicSkyProvider(scene.hudLayer.getSky())
        reflection.addReflection(reflectionActor)
        // Flags are applied only after doInit has created waterLayer, birds and life, which both
        // calls use.
        applyCustomJson()
        updateBirdsVisibility()
    }


    override fun addPreloadTasks(parent: CompositeTask) {
        val preload = CompositeTask()
        preload.name = "OceanLandscape.preloadTask"
        val ctx = context
        // The composite is built only when the deferred task runs on the main-thread clock.
        val downloadTask = DeferredTask(Clock.mainThreadInstance()) {
            CompositeTask().apply {
                name = "Ocean.main"
                val task = OceanSoundPart.createPackDescriptor().createDownloadTask()
                task.setOnFinishCallbackFun {
                    // The loop is only built from a successful download; a loop with no files
                    // leaves the water without an ocean sound part.
                    if (task.isSuccess()) {
                        val loopTask = OceanSoundPart.create(ctx, FsFile(task.targetDir.getPath()))
                        loopTask.setOnFinishCallbackFun {
                            if (loopTask.isSuccess() && loopTask.files.isNotEmpty()) {
                                val part = OceanSoundPart(ctx, loopTask)
                                part.setEnabled(true)
                                waterLayer.oceanSoundPart = part
                            }
                        }
                        loopTask.start()
                        // Kept so that doDispose can cancel the loop build.
                        dataTask = loopTask
                    }
                }
                add(task)
                val downloadTask = AppdataFileDownloadTask("landscape/ocean/titanic_sinking_0.ogg", 604800000L)
                downloadTask.setOnFinishCallbackFun { taskEvent: TaskEvent ->
                    val t = taskEvent.task as AppdataFileDownloadTask
                    if (t.isSuccess()) {
                        // resultFile changes only on success; on failure it keeps its earlier
                        // value.
                        resultFile = t.resultFile
                    }
                }
                add(downloadTask)
            }
        }

        downloadTask.onStartSignal.addOnce<Any?> {
            // On first start the deferred task is also registered with the landscape's own tasks.
            addTask(downloadTask)
        }
        preload.add(downloadTask)

        preload.add(WaterLoadTask(waterLayer))

        // Water resources and downloads go to the parent inside a DelayedTask built with 2000.
        parent.add(DelayedTask(2000, preload))

    }

    override fun onInfoChanged(delta: LandscapeInfoDelta) {
        applyCustomJson()
        updateBirdsVisibility()
    }

    override fun onContextChanged() {
        // The season may have changed, so life visibility is recomputed.
        updateBirdsVisibility()
    }
}

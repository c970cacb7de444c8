/*
 * Displays a photo landscape. A PhotoLoadTask loads the photo, depth map, sky, background and
 * water-mask textures, and onFinishedTask turns them into a PhotoSprite inside a rotated content
 * container that joins the landscape layer once the view is attached. Loading starts from the
 * renderer's init event, from onAttached, or from createPreloadTask, and disposeContent frees
 * everything one load produced. Parallax runs from a ticker listener that spins a tilt angle, and
 * updatePosition turns the parallax step and pan offset into sprite offsets. An optional water
 * layer reflects the sprite through a LandscapeReflection placed beneath it, and option changes
 * add or remove that layer.
 */
package app.landscape.nightview

import app.core.Clock
import app.core.Log2
import app.flags.AppBuildInfo
import app.landscape.widgets.SkyTint
import app.sky.ClassicSky
import app.telemetry.CrashReporting
import app.time.Timer
import app.water.WaterLayer
import app.water.WaterLoadTask
import bitmap.RsBitmap as Bitmap2
import color.ColorTransform
import app.ui3.ContainerPart
import gl.particles.Vector2
import kotlin.math.sin
import landscape.LandscapeDelta
import landscape2.Landscape
import landscape2.LandscapeReflection
import landscape2.LandscapeView3
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.Texture
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.DelayedTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.DepthInfo
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.ParallaxInfo
import yo.lib.mp.model.options.GeneralOptions

class LandscapeView(landscape: Landscape, info: LandscapeViewInfo) : LandscapeView3(landscape, info) {
    /**
     * Set by createPreloadTask, onAttached and startPhotoLoad, and cleared on a successful finish
     * or on detach; while it is non-null, onAttached does not start another load.
     */
    var photoLoadTask: PhotoLoadTask? = null
    var photoTexture: Texture? = null
    /**
     * Taken from the loader's photoMask; sampleHit reads it as one byte per pixel, and its
     * presence is what enables the auto sky mask.
     */
    var depthMap: Bitmap2? = null
        private set
    private var backgroundTexture: Texture? = null
    private var skyTexture: Texture? = null
    private var waterMaskTexture: Texture? = null
    /**
     * Holds the reflection layer at index 0 and the photo sprite above it; it is null before a
     * load succeeds and after disposeContent, and updatePosition and updateColorTransform do
     * nothing while it is null.
     */
    private var content: DisplayObjectContainer? = null
    private var landscapeSprite: PhotoSprite? = null
    internal var waterLoadTask: WaterLoadTask? = null
    internal var waterLayer: WaterLayer? = null
    private var waterLayerListener: WaterLayerListener? = null
    /**
     * Tint placed under the horizon while the content fades in; it is disposed when the fade ends
     * or when content is disposed.
     */
    private var landscapeStub: SkyTint? = null
    private var fadeTicker: Timer? = null
    /**
     * Alpha passed to the colour transform, kept between 0 and 1 by fadeListener.
     */
    private var contentAlpha = 1f
    private var parallaxEnabled = false
    private var cachedState = -1
    /**
     * NaN means no override; computeFocus prefers this value to the manifest focus whenever it is
     * a number.
     */
    private var focusOverride = Float.NaN
    private var parallaxOverride: Vector2? = null
    /**
     * Set when the renderer init event fires while the view is detached; onAttachSetup clears it
     * and starts the load.
     */
    private var pendingStart = false
    private var waterEnabled = false
    /**
     * NaN means no override; otherwise updateParallax uses it instead of the default or manifest
     * speed.
     */
    private var parallaxSpeedOverride = Float.NaN
    private var colorTransform = ColorTransform.create()
    /**
     * Angle in degrees, advanced by rotationListener and reduced modulo 360.
     */
    private var rotationAngle = 0f
    /**
     * Turns per second; rotationListener multiplies it by 360 to get degrees per second.
     */
    private var rotationSpeed = 0f
    /**
     * Read from the view manifest on every access, so it always reflects the current viewInfo.
     */
    private val parallaxInfo2: ParallaxInfo?
        get() = viewInfo.manifest.parallaxInfo
    private lateinit var landscapeUrl : String
    private var parallaxSaved = false
    internal var skyLayer2: LandscapeReflection? = null
    /**
     * Consumes a water task's result once content is on stage. The reflection layer is created
     * first because attachWaterLayer requires it. The task is then dropped, and its layer is
     * either attached or disposed, depending on whether the option to show water is on.
     */
    private fun applyWaterLayer() {
        if (waterLoadTask != null && skyLayer2 == null) {
            createSkyLayer()
        }
        if (waterLoadTask != null) {
            val waterLayer = waterLoadTask!!.waterLayer
            this.waterLayer = waterLayer
            waterLoadTask = null
            if (waterLayer != null) {
                if (GeneralOptions.toShowWaterInPhotoLandscapes) {
                    attachWaterLayer(waterLayer)
                } else {
                    waterLayer.dispose()
                    this.waterLayer = null
                }
            }
        }
    }

    /**
     * Requires content. Inserting at index 0 keeps the reflection behind the photo sprite, and the
     * classic sky from the HUD layer's sky becomes its first reflection.
     */
    internal fun createSkyLayer() {
        val content = content
        checkNotNull(content)
        val skyLayer2 = LandscapeReflection(context)
        this.skyLayer2 = skyLayer2
        content.addChildAt(skyLayer2, 0)
        val proxy = hudLayer.getSky()
        skyLayer2.addReflection(ClassicSky.ClassicSkyProvider(proxy))
    }

    /**
     * Registers the sprite reflection first, so detachWaterLayer can remove it later. With no mask
     * texture it returns at that point, without configuring or adding the layer. A mask counts as
     * usable when it is either created on the GL side or still holds a bitmap. An unusable mask
     * disposes the layer and clears the field.
     */
    internal fun attachWaterLayer(waterLayer: WaterLayer) {
        checkNotNull(landscapeSprite)
        val waterLayerListener = WaterLayerListener(waterLayer, landscapeSprite!!)
        this.waterLayerListener = waterLayerListener
        checkNotNull(skyLayer2)
        skyLayer2!!.addReflection(waterLayerListener)
        val maskTexture = waterMaskTexture
        if (maskTexture == null) {
            return
        }
        if (maskTexture.isGlCreated || maskTexture.bitmap != null) {
            waterLayer.noMaskTexture = photoTexture
            waterLayer.maskTexture = maskTexture
            waterLayer.reflection = skyLayer2!!
            waterLayer.iceEnabled = GeneralOptions.toShowIceInPhotoLandscapes
            waterLayer.x = 0f
            waterLayer.y = 0f
            waterLayer.setSize(getViewWidth(), getViewHeight())
            // True on any non-Android OS and on Android SDK 24 or later; it gates sssEnabled,
            // global foam and interactivity, and interactivity also needs GL version 3 or higher.
            val highFeatures = !("Android" == AppBuildInfo.osName) || AppBuildInfo.sdkVersion >= 24
            waterLayer.sssEnabled = highFeatures
            waterLayer.beachEnabled = false
            waterLayer.deepWater = false
            waterLayer.foamLocal = true
            waterLayer.foamGlobal = highFeatures
            waterLayer.foamShadow = false
            waterLayer.interactive = highFeatures and (GlCapabilities.glVersion >= 3)
            waterLayer.snowEnabled = false
            this.waterLayer = waterLayer
            landscapeLayer.container.addChild(waterLayer)
        } else {
            waterLayer.dispose()
            this.waterLayer = null
        }
    }

    /**
     * preloadEnabled copies waterEnabled at creation time, so setWaterEnabled affects only tasks
     * created later; onFinishedTask detaches both hooks again when the task finishes.
     */
    private fun createPhotoLoadTask(): PhotoLoadTask {
        return PhotoLoadTask(requiredContext as LandscapeView).apply {
            preloadEnabled = waterEnabled
            onStartSignal.add(loadStartListener)
            onFinishCallback = onFinishedTask
        }
    }

    /**
     * Fails if no stub exists, so callers check landscapeStub first.
     */
    private fun disposeLandscapeStub() {
        checkNotNull(landscapeStub) { "myLandscapeStub is null" }
        landscapeStub!!.dispose()
        landscapeStub = null
    }

    /**
     * Requires a registered listener and a reflection layer. It unregisters the reflection before
     * disposing the layer, but it does not remove the layer from its parent, so updateWaterLayer
     * does that itself.
     */
    private fun detachWaterLayer(waterLayer: WaterLayer) {
        checkNotNull(waterLayerListener)
        checkNotNull(skyLayer2)
        skyLayer2!!.removeReflection(waterLayerListener!!)
        waterLayer.dispose()
    }

    /**
     * Requires content. The fade timer is stopped first, because fadeListener recolours content
     * and expects fadeTicker to be set. The container is removed from its parent before disposal,
     * and then every texture and bitmap taken from the loader is released and cleared.
     */
    private fun disposeContent() {
        checkNotNull(content) { "myContent is null" }
        if (fadeTicker != null) {
            fadeTicker!!.stop()
            fadeTicker!!.onTick.removeListener(fadeListener)
            fadeTicker = null
        }
        if (landscapeStub != null) {
            disposeLandscapeStub()
        }
        val content = content
        val parent = content!!.parent
        parent?.removeChild(content)
        content.dispose()
        this.content = null
        if (photoTexture != null) {
            photoTexture!!.dispose()
            photoTexture = null
        }
        if (depthMap != null) {
            depthMap!!.release()
            depthMap = null
        }
        if (backgroundTexture != null) {
            backgroundTexture!!.dispose()
            backgroundTexture = null
        }
        if (skyTexture != null) {
            skyTexture!!.dispose()
            skyTexture = null
        }
        if (waterMaskTexture != null) {
            waterMaskTexture!!.dispose()
            waterMaskTexture = null
        }
    }

    /**
     * Starts from 0, replaces it with the manifest focus when parallax info exists, and lets a
     * non-NaN override win over both; for example, manifest 0.3 with override 0.7 gives 0.7.
     */
    private fun computeFocus(): Float {
        var focus = 0f
        val parallaxInfo = parallaxInfo2
        if (parallaxInfo != null) {
            focus = parallaxInfo.focus
        }
        if (!focusOverride.isNaN()) {
            focus = focusOverride
        }
        return focus
    }

    /**
     * Leaves out untouched when there is no sprite. The unit is texture width divided by the scale
     * factor, times 0.05: width 2000 at scale 2 gives 50, so radiusFactor (0.4, -0.2) becomes (20,
     * -10). A non-null parallaxOverride replaces the manifest values, and manifest parallax info
     * must carry a radiusFactor.
     */
    private fun computeParallaxOffset(out: Vector2) {
        if (landscapeSprite == null) return
        val r = checkNotNull(photoTexture)
        val maxDistance = getScaleFactor()
        val unit = r.width.toFloat() / maxDistance * 0.05f
        var x = 0f
        var y = 0f
        val parallaxInfo = parallaxInfo2
        if (parallaxInfo != null) {
            val rf = parallaxInfo.radiusFactor
            checkNotNull(rf)
            x = rf.components[0] * unit
            y = rf.components[1] * unit
        }
        if (parallaxOverride != null) {
            x = parallaxOverride!!.components[0] * unit
            y = parallaxOverride!!.components[1] * unit
        }
        out.components[0] = x
        out.components[1] = y
    }

    private val hasSkyTexture get() = skyTexture != null

    /**
     * Reacts to option changes by posting to the landscape thread, and checks disposed again
     * inside the post because the view may be disposed before it runs. The ice flag is refreshed
     * every time. After that it does nothing unless the layer's presence differs from the
     * show-water option. Turning water on starts one WaterLoadTask unless one is already pending.
     * Turning it off cancels any pending task and removes and detaches the layer.
     */
    internal fun updateWaterLayer( o: Any?) {
        if (disposed) return
        landscape.threadController.post {
            if (disposed) return@post
            if (viewInfo.manifest.water == null) return@post
            waterLayer?.iceEnabled = GeneralOptions.toShowIceInPhotoLandscapes
            val waterLayerAddedExpected = waterLayer != null
            val waterLayerAddedActual = GeneralOptions.toShowWaterInPhotoLandscapes
            if (waterLayerAddedExpected == waterLayerAddedActual) return@post
            if (GeneralOptions.toShowWaterInPhotoLandscapes) {
                if (waterLoadTask == null) {
                    val waterLayer = WaterLayer(this@LandscapeView)
                    val task = WaterLoadTask(waterLayer)
                    task.setOnFinishCallbackFun(TaskFinishHandler(this@LandscapeView, task))
                    waterLoadTask = task
                    task.start()
                }
            } else {
                waterLoadTask?.cancel()
                waterLoadTask = null
                waterLayer?.let {
                    it.parent?.removeChild(it)
                    detachWaterLayer(it)
                }
                waterLayer = null
            }
        }
    }

    /**
     * Discards current content and cancels any load in flight before starting a new one, so only
     * the newest task's result reaches onFinishedTask.
     */
    private fun startPhotoLoad() {
        if (content != null) {
            disposeContent()
        }
        photoLoadTask?.cancel()
        createPhotoLoadTask().also {
            it.start()
            photoLoadTask = it
        }
    }

    /**
     * Returns when the flag is unchanged; otherwise it repositions the sprite straight away.
     */
    fun setParallaxEnabled(enabled: Boolean) {
        if (parallaxEnabled == enabled) return
        parallaxEnabled = enabled
        updatePosition()
    }

    fun setWaterEnabled(value: Boolean) {
        waterEnabled = value
    }

    /**
     * Recomputes the step from the manifest or override radius and pushes it to the base view
     * before repositioning.
     */
    private fun updateParallaxOffset() {
        val parallax = Vector2()
        computeParallaxOffset(parallax)
        setParallaxStep(parallax.components[0], parallax.components[1])
        updatePosition()
    }

    /**
     * 16777215 is 0xFFFFFF, so at night the photo is multiplied by white, while by day it takes
     * the weather overlay colour; contentAlpha supplies the alpha.
     */
    private fun updateColorTransform() {
        val display = content ?: return
        var color = 16777215
        if (!viewInfo.isNight()) color = context.weather.overlayColor
        colorTransform = display.requestColorTransform()
        ColorTransform.setMulColor(colorTransform, color, contentAlpha)
        display.applyColorTransform()
    }

    /**
     * Parallax needs pan lock, a gyro, the parallax setting, and either manifest parallax info or
     * a saved parallax with a sky texture. Speed falls from the default to the manifest value to
     * the override. The tick listener is added only once, and on disabling it is removed and the
     * tilt is reset to zero.
     */
    private fun updateParallax() {
        val landscapeInfo = landscape.info ?: throw IllegalStateException("Required value was null.")
        val parallaxInfo = landscapeInfo.manifest.defaultView.parallaxInfo
        val enabled = isPanLocked() && context.isGyroAvailable() && context.isParallaxEnabled() && (parallaxInfo != null || parallaxSaved && hasSkyTexture)
        val motionEvent = context.renderer.ticker.onTick
        setParallaxEnabled(enabled)
        if (enabled) {
            rotationSpeed = ParallaxInfo.SPEED_RPS
            if (parallaxInfo != null) {
                rotationSpeed = parallaxInfo.speedRps
            }
            if (!parallaxSpeedOverride.isNaN()) {
                rotationSpeed = parallaxSpeedOverride
            }
            if (!motionEvent.containsListener(rotationListener)) {
                motionEvent.addListener(rotationListener)
            }
        } else {
            if (motionEvent.containsListener(rotationListener)) {
                motionEvent.removeListener(rotationListener)
                setTiltAngles(0f, 0f)
            }
        }
    }

    /**
     * The init listener is removed first, so onStageReady cannot start a load after disposal; then
     * the reflection, the water task, the water layer and finally the content are released.
     */
    override fun onDispose() {
        Log2.logInfo("PhotoLand.doDispose(), id=" + landscape.info?.id)
        val renderer = context.renderer
        if (renderer.initEvent.hasListenerFor(onStageReady)) {
            renderer.initEvent.removeListener(onStageReady)
        }
        skyLayer2?.dispose()
        if (waterLoadTask != null) {
            if (waterLoadTask!!.isRunning) waterLoadTask!!.cancel()
            waterLoadTask = null
        }
        if (waterLayer != null) {
            detachWaterLayer(waterLayer!!)
            waterLayer = null
        }
        if (content != null) {
            disposeContent()
        }
    }

    /**
     * Adding hudLayer before landscapeLayer keeps the HUD underneath. The landscape id is stored
     * for createDownloadTask, and a missing info or id throws.
     */
    override fun onInit() {
        super.onInit()
        setParallaxStep(0f, 0f)
        setPanLocked(true)
        setParallaxOffset(1f)
        setParallaxScale(1000f)
        addChild2(hudLayer)
        addChild2(landscapeLayer)
        setDensity(1f)
        val info = landscape.info ?: throw IllegalStateException("Required value was null.")
        landscapeUrl = info.id ?: throw IllegalStateException("Required value was null.")
    }

    /**
     * Recolours on full or light deltas, since the tint depends on night state and weather colour.
     */
    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all || delta.light) {
            updateColorTransform()
        }
    }

    /**
     * Prefixes the file name with the view id and an underscore when there is one; id "v1" with
     * "mask.png" gives "v1_mask.png". It needs onInit to have set landscapeUrl.
     */
    fun createDownloadTask(fileName: String) = viewInfo.let {
        val finalFilename = if (it.id!=null) it.id +"_"+ fileName  else fileName
        LandscapeServer.createFileDownloadTask(landscapeUrl, finalFilename)
    }

    /**
     * Returns until content exists. When enabled, the pan offset and parallax step are multiplied
     * by the scale factor and by the parallax factor for the current focus, and the offset's y is
     * negated. For example, offset (0.1, 0.2) at scale 2 and factor 0.5 gives (0.1, -0.2). When
     * disabled, both offset and parallax are zeroed.
     */
    override fun updatePosition() {
        var offsetX = 0f
        var offsetY = 0f
        var parallaxX: Float
        var parallaxY: Float
        if (content == null) return
        val parallax = parallaxStep
        val enabled = context.isParallaxEnabled() && parallaxEnabled
        val sprite = landscapeSprite ?: throw IllegalStateException("Required value was null.")
        if (enabled) {
            val scale = getScaleFactor()
            val offset = panOffset
            val factor = getParallaxFactor(computeFocus())
            if (offset != null) {
                offsetX = offset.components[0] * scale * factor
                offsetY = -offset.components[1] * scale * factor
            }
            sprite.setOffset(offsetX, offsetY)
            parallaxX = parallax.components[0] * scale
            parallaxY = parallax.components[1] * scale
            parallaxX *= factor
            parallaxY *= factor
            sprite.setParallax(parallaxX, parallaxY)
        } else {
            parallaxX = 0f
            parallaxY = 0f
            sprite.setParallax(parallaxX, parallaxY)
            sprite.setOffset(parallaxY, parallaxX)
        }
    }

    /**
     * A continuous renderer shows content at full alpha and drops any stub. Otherwise alpha starts
     * at 0 and a 16 ms timer drives fadeListener. A SkyTint stub is placed one scaled unit above
     * the horizon and sized down to the view bottom, at index 0 so it stays behind content.
     */
    fun startFadeIn() {
        val renderer = context.pixiSurface.renderer ?: throw IllegalStateException("Required value was null.")
        if (renderer.isContinuous()) {
            if (landscapeStub != null) {
                landscapeStub!!.dispose()
                landscapeStub = null
            }
            contentAlpha = 1f
            updateColorTransform()
        } else {
            contentAlpha = 0f
            updateColorTransform()
            fadeTicker = Timer(16).also {
                it.onTick.addListener(fadeListener)
                it.start()
            }
            val stub = SkyTint(requiredContext)
            landscapeStub = stub
            val skyMaskHeight = 1
            stub.y = getHorizonY() - skyMaskHeight * getScaleFactor()
            val top = getHorizonY()
            stub.setSize(getViewWidth(), getViewHeight() - top)
            landscapeLayer.container.addChildAt(stub, 0)
        }
    }

    /**
     * The load itself starts in onStageReady once the renderer reports initialisation.
     */
    override fun onStart() {
        context.renderer.initEvent.listen(onStageReady)
    }

    /**
     * Returns 0 when there is no depth map, when the sprite is off stage, or when the map is not
     * one byte per pixel. Otherwise the stage point is mapped into sprite space and the byte read
     * there is inverted: 51 gives 1 - 0.2 = 0.8, and 255 gives 0.
     */
    override fun sampleHit(localX: Float, localY: Float): Float {
        val sprite: DisplayObject? = landscapeSprite
        val depthMap = depthMap ?: return 0f
        if (sprite != null && sprite.isOnStage && depthMap.bytesPerPixel == 1) {
            val point = Vector2(localX, localY)
            sprite.globalToLocal(point, point)
            val x = point.components[0].toInt()
            val y = point.components[1].toInt()
            // Points outside the depth map count as no hit.
            if (y < 0 || x < 0 || x >= depthMap.width || y >= depthMap.height) {
                return 0f
            }
            val pixel = depthMap.getPixel(x, y, 1) and 255
            val normal = pixel / 255f
            return 1 - normal
        }
        return 0f
    }

    /**
     * Content finished while detached has no parent yet, so it is added here together with its
     * water layer. With no content and no load in flight, a new load starts.
     */
    override fun onAttached() {
        super.onAttached()
        val content = content
        if (content != null) {
            val parent = content.parent
            if (parent == null) {
                landscapeLayer.container.addChild(content)
                applyWaterLayer()
            }
            updateColorTransform()
        } else if (photoLoadTask == null) {
            createPhotoLoadTask().also {
                it.start()
                photoLoadTask = it
            }
        }
    }

    /**
     * The options listener is added through a main-thread post, and a start deferred by
     * onStageReady runs now.
     */
    override fun onAttachSetup() {
        super.onAttachSetup()
        context.changeEvent.addListener(contextListener)
        updateParallax()
        if ((landscape as PhotoLandscape).isDisposed) {
            Log2.logSevere("landscape is already disposed")
        }
        Clock.mainThreadInstance().post {
            YoModel.options.onChange.add(::updateWaterLayer)
        }
        if (pendingStart) {
            pendingStart = false
            startPhotoLoad()
        }
    }

    /**
     * Requires a synced manifest and no existing photo task. The water task gets no finish
     * callback; its layer is picked up later by applyWaterLayer through waterLoadTask. The
     * composite is wrapped in a DelayedTask of 2000.
     */
    override fun createPreloadTask(): Task2 {
        val task = CompositeTask()
        task.name = "PhotoLand.preloadTask"
        val landscape = landscape as PhotoLandscape
        check(landscape.isSynced) { "Manifest is not loaded yet" }
        val photoLoad = createPhotoLoadTask()
        check(photoLoadTask == null)
        photoLoadTask = photoLoad
        task.add(photoLoad)
        if (GeneralOptions.toShowWaterInPhotoLandscapes && viewInfo.manifest.water != null) {
            val waterLayer = WaterLayer(this)
            val waterLoad = WaterLoadTask(waterLayer)
            task.add(waterLoad)
            waterLoadTask = waterLoad
        }
        return DelayedTask(2000, task)
    }

    /**
     * Cancelling the load here keeps a detached view from building content from it; the options
     * listener is removed through the same main-thread post used to add it.
     */
    override fun onDetach() {
        if (photoLoadTask != null) {
            photoLoadTask!!.cancel()
            photoLoadTask = null
        }
        context.changeEvent.removeListener(contextListener)
        val motionEvent = context.renderer.ticker.onTick
        if (motionEvent.containsListener(rotationListener)) {
            motionEvent.removeListener(rotationListener)
        }
        Clock.mainThreadInstance().post {
            YoModel.options.onChange.remove(::updateWaterLayer)
        }
        super.onDetach()
    }

    /**
     * Reflects the photo sprite, offset by the water's horizon level plus its reflection shift.
     */
    private class WaterLayerListener(
        private val waterLayer: WaterLayer,
        sprite: PhotoSprite
    ) : LandscapeReflection.Reflection(sprite) {
        override fun getOffset(): Float {
            return waterLayer.waterConfig.horizonLevel + waterLayer.waterConfig.reflectionShift
        }
    }

    /**
     * Only applied deltas re-evaluate parallax.
     */
    private val contextListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as LandscapeDelta
            if (!delta.isApplied) return
            updateParallax()
        }
    }

    /**
     * Advances the angle by deltaMs / 1000 * 360 * rotationSpeed, so 16 ms at 0.1 turns per second
     * adds 0.576 degrees. The tilt is the cosine and sine of that angle, which traces a unit
     * circle.
     */
    private val rotationListener = object : ObjectEventListener<Long> {
        override fun onEvent(period: Long) {
            val e = context.renderer.ticker.deltaMs
            val delta = e / 1000f * 360 * rotationSpeed
            rotationAngle = (rotationAngle+delta)%360
            val x = kotlin.math.cos(rotationAngle * Math.PI / 180.0).toFloat()
            val y = sin(rotationAngle * Math.PI / 180.0).toFloat()
            setTiltAngles(x, y)
        }
    }

    /**
     * Starts loading at once when attached; otherwise it defers the start to onAttachSetup through
     * pendingStart.
     */
    private val onStageReady: () -> Unit = {
        if (attached) {
            startPhotoLoad()
        } else {
            pendingStart = true
        }
    }

    /**
     * Fades the landscape in, then disposes the landscape stub.
     */
    private val fadeListener = object : ObjectEventListener<Timer> {
        // Alpha rises by deltaMs / 600 per tick, so a full fade takes about 600 ms; at 16 ms per
        // tick that is about 0.027 per tick, or roughly 38 ticks. On passing 1 it clamps, stops
        // and unhooks the timer, and frees the stub.
        override fun onEvent(value: Timer) {
            val fadeTicker = checkNotNull(fadeTicker)
            contentAlpha += fadeTicker.getDeltaMs() / 600f
            if (contentAlpha > 1f) {
                contentAlpha = 1f
                fadeTicker.stop()
                fadeTicker.onTick.removeListener(this)
                this@LandscapeView.fadeTicker = null
                landscapeStub?.let {
                    it.dispose()
                    landscapeStub = null
                }
            }
            updateColorTransform()
        }
    }

    /**
     * Added to each photo task's start signal and removed in onFinishedTask; it is built with the
     * landscape.
     */
    private val loadStartListener = TaskForwarder(landscape)

    /**
     * Builds the displayed landscape from a finished photo task. A missing main thread is only
     * reported, and processing continues.
     */
    private val onFinishedTask = Task2.OnFinishCallback loadFinishListener@{ event: TaskEvent ->
        if (Clock.mainThread() == null) {
            val crash = CrashReporting
            crash.setStringKey("stage.threadController", context.pixiSurface.threadController.toString())
            crash.recordException(IllegalStateException("current threadController is null"))
        }
        // Both hooks are unhooked before the success check, so failed or cancelled tasks are
        // released too.
        val loader = event.task as PhotoLoadTask
        loader.onStartSignal.remove(loadStartListener)
        loader.onFinishCallback = null
        // An unsuccessful task returns without building content and leaves photoLoadTask as it
        // was.
        if (!loader.isSuccess) {
            return@loadFinishListener
        }
        photoLoadTask = null
        // A view that is already disposed, or whose thread controller is disposed, gets a crash
        // report and no content.
        if (disposed) {
            val crash = CrashReporting
            crash.setBoolKey("attached", attached)
            crash.setBoolKey("cancelled", loader.isCancelled)
            crash.recordException(IllegalStateException("PhotoLandscapeView is already disposed"))
            return@loadFinishListener
        }
        if (context.pixiSurface.threadController.isDisposed()) {
            val crash = CrashReporting
            crash.setBoolKey("attached", attached)
            crash.setBoolKey("cancelled", loader.isCancelled)
            crash.recordException(IllegalStateException("landscape.threadController is already disposed"))
            return@loadFinishListener
        }
        val content = DisplayObjectContainer().also {
            it.name = "land.content"
            this.content = it
        }
        // A successful loader must supply the photo texture; the other textures may be null and
        // are passed on as they are.
        val r = checkNotNull(loader.photoTexture)
        this.photoTexture = r
        depthMap = loader.photoMask
        backgroundTexture = loader.depthTexture
        skyTexture = loader.parallaxTexture
        waterMaskTexture = loader.waterMaskTexture
        val depthInfo: DepthInfo? = info.manifest.depthInfo
        val landscapeSprite = PhotoSprite(context, depthInfo, r, backgroundTexture, skyTexture)
        this.landscapeSprite = landscapeSprite
        // Focus is set before the first offset update, because updatePosition reads the parallax
        // factor for that focus.
        landscapeSprite.setFocus(computeFocus())
        content.addChild(landscapeSprite)
        updateParallaxOffset()
        val rotation = info.manifest.rotation
        // Only multiples of 90 pass this check, and the when below also rejects multiples outside
        // 0 to 360, such as 450 or -90.
        if (rotation % 90 != 0) {
            throw RuntimeException("Rotation must be a multiple of 90, rotation=$rotation")
        }
        val displayTranslation = Vector2()
        // Shifts the rotated content back into view; for example, a 90-degree turn moves it right
        // by the texture height.
        when (rotation) {
            0 -> {
                displayTranslation.components[0] = 0f
                displayTranslation.components[1] = 0f
            }
            90 -> {
                displayTranslation.components[0] = r.height.toFloat()
                displayTranslation.components[1] = 0f
            }
            180 -> {
                displayTranslation.components[0] = r.width.toFloat()
                displayTranslation.components[1] = r.height.toFloat()
            }
            270 -> {
                displayTranslation.components[0] = 0f
                displayTranslation.components[1] = Math.max(r.width, r.height).toFloat()
            }
            360 -> {
                displayTranslation.components[0] = 0f
                displayTranslation.components[1] = 0f
            }
            else -> {
                throw RuntimeException("Unexpected rotation value=$rotation")
            }
        }
        // Degrees become radians, so 90 gives about 1.571.
        content.rotation = (rotation * Math.PI / 180.0f).toFloat()
        content.x = displayTranslation.components[0]
        content.y = displayTranslation.components[1]
        // Full size uses the unrotated texture dimensions.
        setFullWidth(r.width)
        setFullHeight(r.height)
        val scale = loader.scale
        val manifest = info.manifest
        setDensity(scale)
        // The auto sky mask is turned on only when the manifest wants sky and a depth map was
        // loaded.
        val hasSkyMask = depthMap != null
        setAutoSkyMask(manifest.wantSky && hasSkyMask)
        // When detached, content is kept and onAttached adds it later.
        if (!this.attached) {
            return@loadFinishListener
        }
        // Once on stage, water is applied, the root part is reset, a render is queued and the
        // fade-in begins.
        landscapeLayer.container.addChild(content)
        applyWaterLayer()
        landscape.resetRootPart()
        (landscape.parent as ContainerPart).enqueueRender()
        startFadeIn()
    }
}

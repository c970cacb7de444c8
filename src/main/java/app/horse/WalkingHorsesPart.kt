/*
 * Loads two animation sources from texture atlases and spawns up to two animated horse children,
 * named and tinted, into randomly chosen layout areas on a timer. onInit creates the atlas tasks.
 * createPreloadTask can request both sources up front. onAttachSetup copies any cached sources
 * into roleSources, or schedules preloadTimer to fetch one role. walkTimer then spawns horses
 * while the child count is under the limit that updateSpawnTimer works out, and winter removes
 * them all. onDetach releases the horses and stops both timers, and onDispose cancels the atlas
 * loads and frees atlases and sources.
 */
package app.horse

import app.core.DebugFlags
import app.core.Log2
import app.flags.AppBuildInfo
import landscape2.LandscapePart
import landscape.LandscapeDelta
import random.RandomSource
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.AtlasRegionMap
import rs.lib.mp.pixi.DensityUtils
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.NoOpTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import app.ui3.MovieClipVectorSource as HorseSource
import app.horse2.HorseSprite
import app.telemetry.CrashReporting
import app.time.Timer
import app.random.RandomUtils

open class WalkingHorsesPart(name: String?, path: String? = null) : LandscapePart(name, path) {
    /**
     * Layout areas that spawnHorse picks from; it is lateinit, so it must be assigned before any
     * horse is spawned.
     */
    lateinit var areas: ArrayList<LayoutParams>
    /**
     * Per-role spawn counters that are never decremented, so spawnHorse's checks for a count of 1
     * or 2 refer to the whole lifetime of this part.
     */
    private var marfaCount = 0
    private var millieCount = 0
    /**
     * Incremented by rolesLoadedCallback on every report, null results included; rolesLoadedTask
     * completes at exactly 2.
     */
    private var loadedRoleCount = 0
    private lateinit var rolesLoadedTask: NoOpTask
    /**
     * Indexed by role, 0 or 1, and filled by createAtlasTasks in onInit; requestHorseSource and
     * onDispose read it.
     */
    private lateinit var horseAtlasTasks: Array<TextureAtlasLoadTask?>
    private lateinit var horseSources: Array<HorseSource?>
    /**
     * Sources used for spawning, indexed by role; filled in onAttachSetup or later by
     * sourceReadyCallback.
     */
    private val roleSources = arrayOfNulls<HorseSource?>(2)
    /**
     * -1 means no role is waiting to be preloaded.
     */
    private var roleToPreload = -1
    private val preloadTimer = Timer(1000, 1)
    /**
     * Its delay is rewritten by updateSpawnTimer before every start.
     */
    private val walkTimer = Timer(1000, 1)
    init {
        pseudoZ = 1000f
    }

    fun getHorseSource(i: Int): HorseSource? {
        return this.horseSources[i]
    }

    /**
     * Has three paths: hand back the cached source, build it now from a finished atlas task, or
     * attach a listener and start the task if it is idle. The callback may run synchronously. If
     * there is no atlas task for i, it returns without calling back.
     */
    fun requestHorseSource(i: Int, callback: HorseSource.Callback) {
        if (this.horseSources[i] != null) {
            callback.onLoaded(this.horseSources[i])
        } else {
            val textureAtlasLoadTask = this.horseAtlasTasks[i] ?: return
            if (textureAtlasLoadTask.isFinished()) {
                loadSourceFromAtlas(i, textureAtlasLoadTask, callback)
                return
            }
            // One-shot listener, detaches itself once the atlas task finishes
            val onEvent = object : ObjectEventListener<TaskEvent> {
                override fun onEvent(value: TaskEvent) {
                    textureAtlasLoadTask.onFinishSignal.remove(this)
                    loadSourceFromAtlas(i, textureAtlasLoadTask, callback)
                }
            }
            textureAtlasLoadTask.onFinishSignal.add(onEvent)
            if (!textureAtlasLoadTask.isRunning()) {
                textureAtlasLoadTask.start()
            }
        }
    }

    /**
     * Avoids reusing the first child's area when there are several areas. For example, if the
     * random pick equals the current area at index 2, areas[0] is used instead, and if the pick is
     * index 0 and matches, areas[1] is used. Role 0 is taken when its source exists and either the
     * coin flip gives at least 0.5 or role 1 is unavailable. Role 1 counts as unavailable once
     * marfaCount is 1 or when it has no source.
     */
    private fun spawnHorse(): WalkingHorsePart {
        var role: Int
        var area: LayoutParams? = null
        if (this.children.size != 0) {
            area = (this.children[0] as WalkingHorsePart).area
        }
        val areaIndex = RandomUtils.randomIndexBetween(0, areas.size - 1)
        var newArea = this.areas[areaIndex]
        if (area != null && newArea === area && this.areas.size > 1) {
            newArea = if (areaIndex == 0) this.areas[1] else this.areas[0]
        }
        val hasMillieSource = this.roleSources[0] != null
        val hasMarfaSource = this.roleSources[1] != null
        val marfaAvailable = if (this.marfaCount != 1) hasMarfaSource else false
        if (hasMillieSource && (!(RandomSource.instance.nextFloat() < 0.5f) || !marfaAvailable)) {
            this.millieCount++
            role = 0
        } else {
            this.marfaCount++
            role = 1
        }
        val horse = this.addHorsePart(role, newArea)
        addChild2(horse)
        // Default tint, kept for Marfa and for a plain Millie.
        var tint = 16777215
        when (role) {
            0 -> {
                horse.horseName = "Millie"
                if (this.millieCount == 2) {
                    horse.horseName = "Franky"
                    tint = 15066340
                }
                if (RandomSource.instance.nextFloat() < 0.05f) {
                    horse.horseName = "Oilly"
                    tint = 5592405
                }
                // The weekend check runs last, so it overrides both earlier names. When
                // millieCount is 2 on a weekend, the result is Washy rather than Franky.
                if (context2.day.isWeekend) {
                    horse.horseName = "Billy"
                    if (this.millieCount == 2) {
                        horse.horseName = "Washy"
                        tint = 15580810
                    } else {
                        tint = 12554848
                    }
                }
            }

            1 -> horse.horseName = "Marfa"
        }
        horse.setColorTint(tint)
        return horse
    }

    private fun isNotWinter(): Boolean {
        return context2.day.seasonId != "winter"
    }

    private fun hasSources(): Boolean {
        return (this.roleSources[0] != null) or (this.roleSources[1] != null)
    }

    private fun createAtlasTasks() {
        // Both atlas tasks share this variant, and their array slots line up with the role indices
        // used elsewhere.
        val variantIndex = if (AppBuildInfo.densityDpi >= 240) 3 else -1
        this.horseAtlasTasks = arrayOfNulls<TextureAtlasLoadTask>(2)
        this.horseSources = arrayOfNulls<HorseSource>(2)
        val textureAtlasLoadTask = TextureAtlasLoadTask(
            getRenderer2(),
            "landscape/share/animal/horse",
            2
        )
        textureAtlasLoadTask.variantIndex = variantIndex
        this.horseAtlasTasks[0] = textureAtlasLoadTask
        val textureAtlasLoadTask2 = TextureAtlasLoadTask(
            getRenderer2(), "landscape/share/animal/cow",
            2
        )
        textureAtlasLoadTask2.variantIndex = variantIndex
        this.horseAtlasTasks[1] = textureAtlasLoadTask2
    }


    /**
     * Walks a single horse in at attach time.
     */
    private fun spawnInitialHorses() {
        val i = if ((this.roleSources[0] != null)) this.areas.size else 1
        var i2 = 0
        while (i2 < 1) {
            spawnHorse().walkIn()
            i2++
        }
    }

    /**
     * Returns each child's animations to its role source, popping from the end. The loop ends only
     * because dispose3 takes the part out of children.
     */
    private fun removeAllHorses() {
        if (!hasSources()) {
            return
        }
        while (this.children.size != 0) {
            val walkingHorsePart = this.children[this.children.size - 1] as WalkingHorsePart
            val horseSource =
                this.roleSources[walkingHorsePart.sprite.role] ?: throw IllegalStateException("Required value was null.")
            horseSource.release()
            walkingHorsePart.dispose3()
        }
    }

    /**
     * A null atlas is reported as a null source. Otherwise the built clips are cached in
     * horseSources, so later requests take the fast path.
     */
    private fun loadSourceFromAtlas(
        i: Int,
        textureAtlasLoadTask: TextureAtlasLoadTask,
        callback: HorseSource.Callback
    ) {
        textureAtlasLoadTask.requestAtlas(object : TextureAtlasLoadTask.TextureAtlasCallback {
            override fun onLoaded(atlasRegionMap: AtlasRegionMap?) {
                if (atlasRegionMap == null) {
                    callback.onLoaded(null)
                } else {
                    horseSources[i] = HorseSprite.createTrackClips(i, atlasRegionMap)
                    callback.onLoaded(horseSources[i])
                }
            }
        })
    }

    private val rolesLoadedCallback: HorseSource.Callback = object : HorseSource.Callback {
        override fun onLoaded(mvcSource: HorseSource?) {
            loadedRoleCount += 1
            if (loadedRoleCount == 2) {
                rolesLoadedTask.done()
            }
        }
    }

    /**
     * Fires once after the preload delay and asks for the role chosen in onAttachSetup.
     */
    private val preloadTickListener: ObjectEventListener<Timer> = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            if (roleToPreload == -1) {
                Log2.log("WalkingHorsesPart.tickIgnitePreload(), myRoleToPreload is -1, skipped")
            } else {
                requestHorseSource(roleToPreload, sourceReadyCallback)
            }
        }
    }

    private fun spawnHorseOnKey() {
        val spawnHorse = spawnHorse()
        spawnHorse.placeAtEntrance()
        spawnHorse.startIdleScript()
    }

    private fun spawnHorseAndPlay() {
        spawnHorse().walkIn()
    }

    /**
     * Winter clears every horse; the timer is refreshed in all cases so that it stops or restarts
     * accordingly.
     */
    private fun updateHorses() {
        if (isNotWinter()) {
            // nop
        } else {
            removeAllHorses()
        }
        updateSpawnTimer()
    }

    private fun updateSpawnTimer() {
        // Two horses are allowed only when role 0 is loaded and either there are several areas or
        // the single area has visible equal to mirrored. For example, one area with visible true
        // and mirrored false gives 1.
        val maxHorses = if ((this.roleSources[0] != null) && (areas.size != 1 || areas[0].visible == areas[0].mirrored)) 2 else 1
        val shouldRun = isPlaying() && hasSources() && isNotWinter() && this.children.size < maxHorses
        // The timer is touched only when the desired state differs from its running state.
        if (shouldRun == this.walkTimer.isRunning()) {
            return
        }
        if (!shouldRun) {
            this.walkTimer.stop()
            return
        }
        val delayMs =
            if ((this.children.size > 0)) (RandomUtils.randomFloatBetween(10.0f, 60.0f) * 1000.0f).toLong() else 1000.toLong()
        // While frozen the timer stays stopped, so the next call sees the same mismatch and tries
        // again.
        if (!DebugFlags.isFrozen) {
            this.walkTimer.setDelay(delayMs)
            this.walkTimer.reset()
            this.walkTimer.start()
        }
    }

    var horseScale = 1.0f
    /**
     * Each acquire here is matched by a release in removeAllHorses. A non -1 texture filter scales
     * the horse by the inverse of its density ratio: if getDensityScale(code) is 2 and
     * getDensityScale(1) is 1, then f is 2 and the scale is horseScale / 2.
     */
    fun addHorsePart(role: Int, area: LayoutParams): WalkingHorsePart {
        if (!hasSources()) {
            throw IllegalStateException("WalkingHorsesPart.addHorsePart(), source missing, skipped")
        }
        val horseSource = this.roleSources[role] ?: throw IllegalStateException("Required value was null.")
        val animations = horseSource.acquire()
        // Uses the child count before this part is added, so the first horse is named horse1.
        val walkingHorsePart = WalkingHorsePart(this, area, role, animations, "horse" + (this.children.size + 1))
        walkingHorsePart.pseudoZ = pseudoZ
        val densityCode = animations[0].frames[0].texture.filter
        var f = 1.0f
        if (densityCode != -1) {
            f = DensityUtils.INSTANCE.getDensityScale(densityCode) / DensityUtils.INSTANCE.getDensityScale(1)
        }
        val sprite = walkingHorsePart.sprite
        walkingHorsePart.setScale(horseScale / f)
        sprite.worldY = area.offsetY * scaleFactor
        val actor = area.actor
        return walkingHorsePart
    }

    private val sourceReadyCallback: HorseSource.Callback = object : HorseSource.Callback {
        override fun onLoaded(mvcSource: HorseSource?) {
            // Ignores results that arrive after detach or that failed to load.
            if (!attached || mvcSource == null) {
                return
            }
            if (roleToPreload == -1) {
                Log2.log("WalkingHorsesPart.onMovieClipVectorSourceReady(), myRoleToPreload = -1, skipped")
                return
            }
            // Stores the source, clears the pending role and, outside winter, lets the timer start
            // spawning.
            roleSources[roleToPreload] = mvcSource
            roleToPreload = -1
            if (isNotWinter()) {
                updateSpawnTimer()
            }
        }
    }

    private val spawnTickListener: ObjectEventListener<Timer> = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            if (!DebugFlags.isFrozen) {
                // Spawns a horse and then recomputes the timer, which stops it once the horse
                // limit is reached.
                spawnHorseAndPlay()
                updateSpawnTimer()
            }
        }
    }

    fun removeHorsePart(part: WalkingHorsePart) {
        part.dispose3()
        updateSpawnTimer()
    }

    /**
     * Unfinished loads are cancelled. An atlas is disposed only if its task succeeded, and then
     * any built sources are disposed.
     */
    override fun onDispose() {
        val textureAtlasLoadTask = this.horseAtlasTasks[0]
        if (textureAtlasLoadTask != null) {
            if (!textureAtlasLoadTask.isFinished()) {
                textureAtlasLoadTask.cancel()
            }
            if (textureAtlasLoadTask.isSuccess()) {
                val atlasRegionMap = textureAtlasLoadTask.requireAtlas()
                atlasRegionMap.dispose()
            }
        }
        val textureAtlasLoadTask2 = this.horseAtlasTasks[1]
        if (textureAtlasLoadTask2 != null) {
            if (!textureAtlasLoadTask2.isFinished()) {
                textureAtlasLoadTask2.cancel()
            }
            if (textureAtlasLoadTask2.isSuccess()) {
                val atlasRegionMap2 = textureAtlasLoadTask2.requireAtlas()
                atlasRegionMap2.dispose()
            }
        }
        if ((this.horseSources[0] != null)) {
            (this.horseSources[0] as HorseSource).dispose()
        }
        if ((this.horseSources[1] != null)) {
            (this.horseSources[1] as HorseSource).dispose()
        }
    }

    override fun onInit() {
        createAtlasTasks()
    }

    override fun onUpdate(delta: LandscapeDelta) {
        // Reacts only once a source exists and the delta marks a full or day change.
        if (hasSources() && (delta.all or delta.day)) {
            updateHorses()
        }
    }

    override fun onVisibleChanged(z: Boolean) {
        // Enables or disables the spawn timer with visibility; on becoming visible the spawn state
        // is recomputed.
        this.walkTimer.setEnabled(z)
        if (z) {
            updateSpawnTimer()
        }
    }

    override fun matches(str: String): Boolean {
        // The key "q" places a horse at the entrance and starts its idle script instead of walking
        // it in.
        if ("q" == str) {
            spawnHorseOnKey()
            return true
        }
        return false
    }

    override fun onAttachSetup() {
        // The role to preload is a coin flip and can be 1 even when only role 0 is missing.
        val i = if (RandomSource.instance.nextFloat() < 0.5f) 0 else 1
        this.roleSources[0] = getHorseSource(0)
        this.roleSources[1] = getHorseSource(1)
        if (this.roleSources[0] == null) {
            if (i == -1) {
                CrashReporting.instance.report(IllegalStateException("role is -1"))
            }
            this.roleToPreload = i
            this.preloadTimer.tickEvent.add(this.preloadTickListener)
            this.preloadTimer.start()
        }
        if (isNotWinter() && hasSources() && !DebugFlags.isFrozen) {
            spawnInitialHorses()
        }
        // The spawn listener is registered before updateSpawnTimer so that the first tick is
        // handled.
        this.walkTimer.tickEvent.add(this.spawnTickListener)
        updateSpawnTimer()
    }

    override fun createPreloadTask(): Task2? {
        // Returns no task unless frozen or preloading is enabled. Otherwise the returned task
        // completes after both role requests have reported.
        if (!DebugFlags.isFrozen && !DebugFlags.isPreloadEnabled) {
            return null
        }
        val noOpTask = NoOpTask()
        this.rolesLoadedTask = noOpTask
        requestHorseSource(0, this.rolesLoadedCallback)
        requestHorseSource(1, this.rolesLoadedCallback)
        return noOpTask
    }

    override fun onDetach() {
        // Horses are removed first, while roleSources still holds the sources they are released
        // to.
        removeAllHorses()
        this.preloadTimer.tickEvent.remove(this.preloadTickListener)
        this.preloadTimer.stop()
        this.walkTimer.tickEvent.remove(this.spawnTickListener)
        this.walkTimer.stop()
    }

    companion object
}

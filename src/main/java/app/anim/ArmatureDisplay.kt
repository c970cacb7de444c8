package app.anim

import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * The armature side of a creature's body: which armature of the creature's skeleton is shown in
 * [display] (a creature has one per view: "Profile", "Front", "Back", "SitFront"...), the track it
 * plays and how fast, and the listeners told when the shown armature changes.
 *
 * Each armature is built once, on first use, by [createArmature] (subclasses mirror or colour it
 * there) and kept for later switches; [onArmatureChange] runs after every switch so a subclass can
 * dress the new armature.
 */
abstract class ArmatureDisplay(val display: DisplayObjectContainer) {
    lateinit var armatureFactory: ArmatureFactory

    private val armatures = HashMap<String, ArmatureInstance>()

    /** The armature shown now; null until the first [setArmature]. */
    var currentArmature: ArmatureInstance? = null
        private set

    /** The armature shown now; throws before the first [setArmature]. */
    val armature: ArmatureInstance
        get() = requireArmature()

    /** The animation track the armature plays ("default", "walk"...). */
    var trackName: String = "default"

    /** A disabled body keeps its pose: [update] advances nothing. */
    var isEnabled = true

    /** Animation speed: 1 plays the skeleton's time as authored, 2 twice as fast. */
    var timeScale = 1f

    /** Whether the track is running (see [startAnimation], [stopAnimation]). */
    var isPlaying = false
        private set

    /** Told after every armature switch. */
    val eventQueue = EventQueue()

    fun requireArmatureFactory(): ArmatureFactory = armatureFactory

    /** Builds the armature of that name; called once for each name. */
    open fun createArmature(name: String): ArmatureInstance = requireArmatureFactory().create(name)

    /** Runs after the shown armature changed. */
    protected open fun onArmatureChange() {
    }

    fun getArmatureOrNull(): ArmatureInstance? = currentArmature

    fun requireArmature(): ArmatureInstance = checkNotNull(currentArmature) { "No armature shown yet" }

    /** Shows the armature of that name (built on first use) and returns it. */
    fun getArmature(name: String): ArmatureInstance {
        setArmature(name)
        return requireArmature()
    }

    /** Shows the armature of that name in [display], replacing the one shown before. */
    fun setArmature(name: String) {
        val current = currentArmature
        val next = armatures.getOrPut(name) { createArmature(name) }
        if (next === current) return
        if (current != null) {
            display.removeChild(current.getDisplay())
        }
        currentArmature = next
        display.addChild(next.getDisplay())
        onArmatureChange()
        eventQueue.fire()
    }

    /** Shows the armature of that name and runs its track. */
    fun playAnimation(name: String) {
        setArmature(name)
        startAnimation()
    }

    /** Runs the track of that name on the armature shown now. */
    fun play(trackName: String) {
        this.trackName = trackName
        startAnimation()
    }

    /** Whether the track starts again at its end; false plays it once. */
    private var looping = true

    fun setLooping(value: Boolean) {
        looping = value
    }

    /** Picks the track that the next [play] runs. */
    fun selectAnimation(name: String) {
        trackName = name
    }

    /** Runs the selected track on the armature shown now. */
    fun play() {
        startAnimation()
    }

    /** The armature of that name if it has been built, without showing it. */
    fun findArmature(name: String): ArmatureInstance? = armatures[name]

    fun startAnimation() {
        isPlaying = true
        currentArmature?.animator?.play(trackName, if (looping) 0 else 1)
    }

    fun stopAnimation() {
        isPlaying = false
    }

    /** Starts or stops the running track. */
    fun setAnimationPlaying(value: Boolean) {
        if (value) startAnimation() else stopAnimation()
    }

    /** Advances the running track by [deltaMs] milliseconds of landscape time, times [timeScale]. */
    fun update(deltaMs: Long) {
        if (!isEnabled || !isPlaying) return
        currentArmature?.advanceTime(deltaMs * timeScale / 1000f)
    }

    open fun dispose() {
        currentArmature?.let { display.removeChild(it.getDisplay()) }
        currentArmature = null
        for (a in armatures.values) {
            a.dispose()
        }
        armatures.clear()
        eventQueue.clear()
    }

    /**
     * Listeners told after each armature switch, and one-shot callbacks run at the next switch
     * (for work that needs a built armature).
     */
    class EventQueue {
        private val listeners = ArrayList<() -> Unit>()
        private val pending = ArrayList<() -> Unit>()

        fun addListener(listener: () -> Unit) {
            if (!listeners.contains(listener)) listeners.add(listener)
        }

        fun removeListener(listener: () -> Unit) {
            listeners.remove(listener)
        }

        /** Runs [callback] once, at the next armature switch. */
        fun enqueue(callback: () -> Unit) {
            pending.add(callback)
        }

        fun fire() {
            for (l in ArrayList(listeners)) l()
            if (pending.isEmpty()) return
            val once = ArrayList(pending)
            pending.clear()
            for (c in once) c()
        }

        fun clear() {
            listeners.clear()
            pending.clear()
        }
    }
}

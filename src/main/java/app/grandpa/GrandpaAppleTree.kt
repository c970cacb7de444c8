/*
 * Runs a scripted scene in which grandpa walks to the apple tree, kicks and shakes it and, in
 * summer, collects, juggles or eats apples, with every step picked by the day's season. run()
 * fills the command queue once; each custom command with state 2000 or 2001 goes through
 * setState2, which starts grandpa's clip and the matching clip on the scene tree "tree_spn". A
 * second tree actor, added in onPrepare, plays the winter or autumn overlay clips. update2 returns
 * the tree to idle once both clips finish and fades the overlay after onIdle. A "rain" event
 * replaces the remaining queue with a way out of the scene.
 */
package app.grandpa

import color.ColorTransform
import app.events.EventBus
import gl.particles.Vector2
import app.core.DebugFlags
import app.core.Log2
import app.mood.WeatherMood
import rs.lib.mp.spine.SpineObject
import app.spine.SpineActor

/**
 * Grandpa kicking and shaking the apple tree.
 */
class GrandpaAppleTree(controller: AnimalActor, actor: SpineActor, private val mood: WeatherMood, magic: Int = 0): AbstractHomeScene("grandpa_apple_tree", controller, actor, magic), EventBus.EventListener {
    /**
     * Grandpa clips, indexed by the command argument: 0 kick, 1 shake, 2 mega shake, 3 juggle, 4
     * look in the sky, 5 and 6 the winter kick and mega shake, 7 collect, 8 eat.
     */
    private val animationNames = arrayOf("mini_scene/kick_the_apple_tree", "apple/shake_apple_tree",
        "apple/shake_apple_tree_mega", "apple/juggle apples", "mini_scene/look_in_the_sky",
        "mini_scene/kick_the_winter_tree", "mini_scene/shake_winter_tree_mega", "apple/collection", "apple/eat")
    /**
     * Clips for the tree spine; index 8 "idle" is the looping clip set in update2 when an action
     * ends.
     */
    private val treeAnimations = arrayOf("kick_apple_tree", "shake_apple_tree", "shake_apple_tree_mega",
        "shake_apple_tree_mega2", "kick_autumn_tree", "shake_autumn_tree_mega", "kick_winter_tree",
        "shake_winter_tree_mega", "idle")
    /**
     * Clips for the overlay tree actor only, picked through getAltAnimationIndex.
     */
    private val winterAnimations = arrayOf("kick_winter_tree", "shake_autumn_tree_mega", "shake_winter_tree_mega")
    private val summerSeasons = listOf("summer")
    /**
     * Speed used for this scene's own clips in getSpeedScale.
     */
    private var clipTimeScale = 1f / timeDivisor
    /**
     * Set once by onIdle and never cleared, after which update2 keeps lowering the overlay tree's
     * alpha.
     */
    private var fadingOut = false;
    /**
     * Null until onPrepare creates it, so every use goes through a safe call.
     */
    private var treeActor: SpineActor? = null;


    init {
        turnMode = 1
    }

    /**
     * Swaps grandpa's clip for the winter version: in winter 0 becomes 5 and 2 becomes 6. Every
     * other state, and every state outside winter, comes back unchanged.
     */
    private fun adjustStateForSeason(state: Int): Int {
        var actualState = state
        if (actualState == 0) {
            if (landscapeView.context.day.seasonId == "winter")
                actualState = 5
        }
        else if (actualState == 2) {
            if (landscapeView.context.day.seasonId == "winter")
                actualState = 6
        }
        return actualState
    }

    /**
     * Casts the child named "tree_spn" to SpineActor, so the cast throws if that child is missing
     * or of another type.
     */
    private fun getTreeSpine(): SpineObject {
        return findTreeActor().spineObject
    }

    private fun findTreeActor(): SpineActor {
        return container.getChildByName("tree_spn") as SpineActor
    }

    private fun getTreeActorSpine(): SpineObject? {
        return treeActor?.spineObject
    }

    /**
     * Chooses the overlay tree clip, or -1 for none. Kick 0 and shake 1 use winter clip 0 in
     * winter, while arguments 2 and 3 use 1 in autumn and 2 in winter. Example: autumn with
     * argument 2 gives 1, which is "shake_autumn_tree_mega".
     */
    private fun getAltAnimationIndex(i: Int): Int {
        var treeAltAnimationIndex = -1
        if (i == 0) {
            if (landscapeView.context.day.seasonId == "winter") {
                treeAltAnimationIndex = 0
            }
        }
        else if (i == 1) {
            if (landscapeView.context.day.seasonId == "winter") {
                treeAltAnimationIndex = 0
            }
        }
        else if (2 <= i && i < 4) {
            if (landscapeView.context.day.seasonId == "autumn") {
                treeAltAnimationIndex = 1
            }
            else if (landscapeView.context.day.seasonId == "winter") {
                treeAltAnimationIndex = 2
            }
        }
        return treeAltAnimationIndex;
    }



    /**
     * Maps a command argument to a treeAnimations index by season. Argument 0 becomes 4 in autumn
     * or 6 in winter, and 2 or 3 become 5 or 7. Everything else, argument 1 included, keeps its
     * own index, so a winter shake plays "shake_apple_tree".
     */
    private fun getSeasonStateIndex(i: Int): Int {
        var treeAnimationIndex = i
        if (i == 0) {
            if (landscapeView.context.day.seasonId == "autumn") {
                treeAnimationIndex = 4
            }
            else if (landscapeView.context.day.seasonId == "winter") {
                treeAnimationIndex = 6
            }
        }
        else if (2 <= i && i < 4) {
            if (landscapeView.context.day.seasonId == "autumn") {
                treeAnimationIndex = 5
            }
            else if (landscapeView.context.day.seasonId == "winter") {
                treeAnimationIndex = 7
            }
        }
        return treeAnimationIndex;
    }


    override fun setState2(state: Int, arg: Int) {
        if (DebugFlags.enabled && isLogEnabled) Log2.info("===" + this.actor.name + ".setState(" + getStateName(state) + ", " + arg + ")");
        // Base states below 2000 go to the parent; only 2000 and 2001 are handled here.
        if (state < 2000) {
            super.setState2(state, arg)
            return
        }
        setStateValue(state)
        setStateArg(arg)


        when (state) {
            2000 -> {
                // Clears the x and z velocity so grandpa stands still while the clip plays.
                val transform = this.velocity
                var offset = Vector2(0f)
                transform.values[0] = offset.values[0]
                transform.values[2] = offset.values[1]
                var kickingAppleTree = adjustStateForSeason(this.stateArg)
                // Example: winter with argument 2 gives index 6, so grandpa plays
                // "mini_scene/shake_winter_tree_mega". The tree then gets treeAnimations[7], and
                // the overlay gets winterAnimations[2].
                var entry = playAnimation(0, animationNames[kickingAppleTree], false)
                if (kickingAppleTree == 0 || kickingAppleTree == 5) {
                    if (entry != null) {
                        // Plays the kick sound when the clip fires its "snd" event with value 5.
                        entry.setListener { _, eventValue, _, eventName ->
                            if (eventValue == 5 && eventName == "snd") {
                                val sound = createSound("kick.ogg")
                                positionSound(sound)
                            }
                        }
                    }

                }
                // Only arguments 0, 1 and 2 move the tree; looking, juggling, collecting and
                // eating animate grandpa alone.
                if (this.stateArg < 3) {
                    var treeAnimationIndex = getSeasonStateIndex(this.stateArg)
                    var tree = getTreeSpine()
                    tree.setAnimation(0, treeAnimations[treeAnimationIndex], false, false)
                    val treeAltAnimationIndex = getAltAnimationIndex(this.stateArg)
                    if (treeAltAnimationIndex >= 0) {
                        treeActor?.isVisible = true
                        // The overlay copies grandpa's scale so that both trees line up.
                        treeActor?.scale = actor.scale
                        getTreeActorSpine()?.setAnimation(0, winterAnimations[treeAltAnimationIndex], false, false)
                    }
                }
            }
            // Acts like the mega shake, argument 2, but outside autumn and winter the tree plays
            // "shake_apple_tree_mega2" (index 3) instead of index 2.
            2001 -> {
                val transform = this.velocity
                var offset = Vector2(0f)
                transform.values[0] = offset.values[0]
                transform.values[2] = offset.values[1]
                var anim = adjustStateForSeason(2)
                playAnimation(0, animationNames[anim], false)
                val season = landscapeView.context.day.seasonId;
                val treeAnimIndex = if (season == "autumn") 5 else if (season == "winter") 7 else 3
                getTreeSpine().setAnimation(0, treeAnimations[treeAnimIndex], false, false)

                val treeAltAnimationIndex2 = getAltAnimationIndex(2);
                if (treeAltAnimationIndex2 >= 0) {
                    treeActor?.isVisible = true
                    treeActor?.scale = actor.scale
                    getTreeActorSpine()?.setAnimation(0, winterAnimations[treeAltAnimationIndex2], false, false)
                }

            }
        }
    }



    override fun getSpeedScale(state: Int, name: String): Float {
        // Every clip in animationNames runs at clipTimeScale; other clip names fall back to the
        // parent.
        if (animationNames.contains(name)) {
            return clipTimeScale
        }
        return super.getSpeedScale(state, name)
    }

    override fun onPrepare() {
        super.onPrepare()

        startUmbrella()

        // The overlay tree starts on the winter mega shake clip at scale 1.
        treeActor = addSpineActor("tree_add", winterAnimations[2], 1f)
    }




    override fun finish() {
        super.finish()

        eventBus.unsubscribe(this)

        // Hides the overlay so it doesn't stay visible after the scene ends.
        getTreeActorSpine()?.isVisible = false

    }

    override fun onIdle() {
        // Starts the overlay fade and queues the closing commands.
        fadingOut = true

        addCmd(14, 2)
        enqueue(18)
        enqueue(500)
        enqueue(5)

    }

    override fun run() {

        enqueue(1001)
        enqueue(1002)

        // With flag 1, grandpa is placed straight at route node 8 and starts by looking at the
        // sky, so he skips the walk-in commands.
        if (hasFlag(1u)) {
            var node = route.getNode(8).pos
            actor.worldX = node.values[0]
            actor.worldZ = node.values[1]
            addCmd(2000, 4)// look in the sky
        }
        else {
            enqueue(18)
            enqueue(501)
            if (this.mood.isRainy && !this.hasAnyHandEnabled())
                enqueue(1009)
            addCmd(14, 8)
        }

        // nextInt(1, 3) returns 1 or 2, and the range 0..loops is inclusive, so this makes 2 or 3
        // kicks, each followed by a look at the sky half of the time.
        var loops = random.nextInt(1, 3)
        for (i in 0..loops) {
            addCmd(2000, 0)
            if (random.nextBoolean()) {
                addCmd(2000, 4)
            }
        }

        if (landscapeView.context.day.seasonId == "winter") {
            // if winter
            getTreeSpine().setSlotColorTransform("apple_1", ColorTransform.create(0f))
            getTreeSpine().setSlotColorTransform("apple_2", ColorTransform.create(0f))

            loops = random.nextInt(1, 3)
            for (i in 0..loops) {
                addCmd(2000, 1)
            }
            addCmd(2000, 2)
        }
        else if (listOf("spring", "naked").contains(landscapeView.context.day.seasonId)) {
            // if spring
            getTreeSpine().setSlotColorTransform("apple_1", ColorTransform.create(0f))
            getTreeSpine().setSlotColorTransform("apple_2", ColorTransform.create(0f))
        }
        else {
            // Gives 3 to 5, so the loop runs 4 to 6 times.
            loops = random.nextInt(3, 6)
            for (i in 0..loops) {
                var prob = random.nextInt(3)
                // Outside summer a roll of 0 becomes 1, so autumn gets only mega shakes and 2001
                // shakes, never the plain shake.
                if (prob == 0 && !summerSeasons.contains(landscapeView.context.day.seasonId)) {
                    prob = 1;
                }
                when (prob) {
                    2 -> {
                        enqueue(2001)
                    }
                    1 -> {
                        addCmd(2000, 2)
                    }
                    0 -> {
                        addCmd(2000, 1)
                    }
                }
            }
            // In summer the scene ends with collecting apples, then juggling or eating at even
            // odds.
            if (summerSeasons.contains(landscapeView.context.day.seasonId)) {
                addCmd(2000, 7)
                if (random.nextBoolean()) {
                    addCmd(2000, 3) // juggle
                }
                else {
                    addCmd(2000, 8) // eat
                }
            }
        }



        // The parent run() starts the scene after the queue is filled.
        super.run()

        // Subscribes only after the queue exists, because onEvent clears and rewrites it.
        eventBus.subscribe("rain", this)

    }

    override fun update2(dt: Long) {
        super.update2(dt)
        val dtSec = dt / 1000f;
        // Holds this step until grandpa's track 0 and the tree's track 0 have both completed, and
        // only then loops the tree's idle clip.
        if (state2 in 2000..2001) {
            // once both grandpa and the tree are done, the tree goes idle
            moveWhile(dtSec, {
                val entry = trackEntries[0]
                val current = getTreeSpine().state.getCurrent(0)
                if ((entry != null && !entry.isComplete()) || (current != null && !current.isComplete())) {
                    return@moveWhile false
                }
                getTreeSpine().setAnimation(0, treeAnimations[8], true, false)
                true
            })
            // The overlay follows grandpa every frame, one unit lower on z.
            treeActor?.worldX = actor.worldX
            treeActor?.worldY = actor.worldY
            treeActor?.worldZ = actor.worldZ - 1;
        }
        var tree = getTreeActorSpine()
        if (this.fadingOut && tree != null) {
            // Alpha drops by dtSec/12 each frame, so a fully opaque overlay reaches 0 after 12
            // seconds.
            tree.alpha = tree.alpha - dtSec / 12f;
        }
    }

    override fun getRotationAnim(walkAnim: String, z: Boolean): String? {
        // During this scene's own clips, a turn uses "rotation/0" only when z is true; otherwise
        // no rotation clip plays.
        return if (animationNames.contains(walkAnim)) {
            if (z) "rotation/0" else null
        } else super.getRotationAnim(walkAnim, z)
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        // Juggling and eating start without a transition delay.
        return if (next == animationNames[3] || next == animationNames[8]) 0f else super.getTransitionDelay(cur, next)
    }

    override fun onEvent(event: Any) {
        event as EventBus.Event
        when (event.getType()) {
            "rain"-> {
                // States 500 and 5 come last in the exit sequence, so rain that arrives during
                // them changes nothing.
                if (listOf(500, 5).contains(this.state2)) {
                    return
                }
                // Drops the rest of the script and queues an exit sequence ending with 18, 500 and
                // 5, the same ending onIdle uses.
                clearCommands();
                enqueue(1010);
                this.addCmd(14, 2);
                enqueue(1011);
                enqueue(18);
                enqueue(500);
                enqueue(5);
            }
        }
    }




    override fun getStateName(state: Int): String {
        return when (state) {
            2000 -> "ACTION"
            else -> super.getStateName(state)
        }
    }


    companion object


}

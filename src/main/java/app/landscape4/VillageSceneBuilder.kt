/*
 * Builds and places the Spine-animated props and characters of the village scene, and loads their
 * skeletons from the grandpa archive under the engine's assets path. Loader methods build a
 * SpineLoadTask with a finish callback; the water effects start their own tasks, while the other
 * loaders return the task to the caller unstarted. The add methods take a loaded SpineObject and
 * wrap it in a SpineActor, placing it at a navigation-graph node. The create methods return actors
 * that load their own assets, and their loadSignal handlers tint shadows with the life part's
 * season tint and often attach the actor to the container. Every placement goes through the shared
 * container, which turns null once the life part is disposed.
 */
package app.landscape4

import app.spine.SpineActor
import color.ColorTransform
import app.core.DebugFlags
import app.chicken.Chicken
import app.grandpa.AnimalActor
import app.grandpa.GrandpaSnowman
import gl.particles.Vector2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.QuadShape
import rs.lib.mp.pixi.StrokeBatch
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject

/**
 * Holds no state of its own; every property reads through the VillageLifePart on each access, so
 * values follow the life part's current engine, scene and disposal state.
 */
class VillageSceneBuilder(val life: VillageLifePart) {

    // No container once the life part is disposed
    internal val container: DisplayObjectContainer? get() = if (life.disposed) null else life.container
    internal val engine get() = life.villageLandscape
    internal val stage get() = engine.scene
    /**
     * Rebuilt on each read from the engine's assets path, so every loader targets the same
     * grandpa.zip archive.
     */
    private val grandpaZipPath get() = "${engine.getAssetsPath()}/grandpa.zip"

    /**
     * Adds or removes a StrokeBatch overlay that draws the actor's trace. The actor's overlay
     * field tracks whether a trace is currently shown.
     */
    internal fun setTraceVisible(actor: SpineActor, visible: Boolean) {
        // Throws IllegalStateException when the life part is disposed, because a trace needs a
        // live container to attach to.
        val cont = checkNotNull(container)
        // Returns early when the overlay state already matches the request, so repeated calls with
        // the same flag add no second stroke batch.
        if ((actor.overlay != null) == visible) return
        if (visible) {
            // The colour packs as red 0, green 255 (1.0 × 255) and blue 51 (0.2 × 255 truncated),
            // giving 0x00FF33.
            val trace = StrokeBatch()
            // Green trace line
            trace.color = ((255 * 0.0f).toInt().coerceAtMost(255) shl 16) or
                          ((255 * 1.0f).toInt().coerceAtMost(255) shl 8) or
                          (255 * 0.2f).toInt().coerceAtMost(255)
            trace.alpha = 1f
            trace.thickness = 2f
            trace.name = actor.name + "_trace"
            cont.addChild(trace)
            actor.overlay = trace
        } else {
            cont.removeChild(checkNotNull(actor.overlay))
        }
    }

    /**
     * Returns the task without starting it, so the caller decides when loading begins.
     */
    fun loadSnowman(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(engine.getRenderer(), grandpaZipPath, "grandpa", arrayOf("snowman.skel"))
        task.setOnFinishCallbackFun(LoadForwarderOne(task, onLoaded))
        return task
    }

    /**
     * Unlike the other loaders, both water tasks start right away, and their callbacks receive
     * this builder.
     */
    fun loadWaterEffects() {
        loadWaterPluh(grandpaZipPath)
        loadWaterSplash(grandpaZipPath)
    }

    private fun loadWaterPluh(assetsPath: String) {
        val task = SpineLoadTask(engine.getRenderer(), assetsPath, "grandpa", arrayOf("water_pluh.skel"))
        task.setOnFinishCallbackFun(SplashAnimationStarter(task, this))
        task.start()
    }

    private fun loadWaterSplash(assetsPath: String) {
        val task = SpineLoadTask(engine.getRenderer(), assetsPath, "grandpa", arrayOf("water_splash.skel"))
        task.setOnFinishCallbackFun(SplashLoopStarter(task, this))
        task.start()
    }

    fun loadWoodLog(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(engine.getRenderer(), grandpaZipPath, "grandpa", arrayOf("wood_log.skel"))
        task.setOnFinishCallbackFun(LoadForwarderTwo(task, onLoaded))
        return task
    }

    fun loadTree(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(engine.getRenderer(), grandpaZipPath, "grandpa", arrayOf("tree2.skel"))
        task.setOnFinishCallbackFun(LoadForwarderThree(task, onLoaded))
        return task
    }

    fun loadTreeAdd(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(engine.getRenderer(), grandpaZipPath, "grandpa", arrayOf("tree_add.skel"))
        task.setOnFinishCallbackFun(LoadForwarderFour(task, onLoaded))
        return task
    }

    fun loadWell(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(engine.getRenderer(), grandpaZipPath, "grandpa", arrayOf("well.skel"))
        task.setOnFinishCallbackFun(LoadForwarderFive(task, onLoaded))
        return task
    }

    /**
     * Tints the attachment named "shadow" with the current season tint; the actor's spineObject
     * must already be loaded.
     */
    fun applyShadow(actor: SpineActor) {
        actor.spineObject.setAttachmentColor("shadow", life.seasonTint)
    }

    fun applyCartShadows(actor: SpineActor) {
        val spineObject = actor.spineObject
        spineObject.setAttachmentColor("shadow_cart", life.seasonTint)
        spineObject.setAttachmentColor("shadow_cart2", life.seasonTint)
    }

    fun addDoor(doorObj: SpineObject) {
        // A default mix of 0 makes animation changes on the door switch instantly, with no
        // crossfade.
        doorObj.setDefaultMix(0f)
        val doorActor = SpineActor(stage, doorObj)
        doorActor.name = "door"
        doorActor.animationName = "idle"
        doorActor.isZOrderUpdateEnabled = true
        doorActor.scale = 1.2031249f
        doorActor.worldX = -3f
        doorActor.worldY = -15f
        // Depth comes from WinterLandscape rather than a nav node, unlike the other props.
        doorActor.worldZ = WinterLandscape.getDoorZ()
        // Called after scale and position are set so the tap area matches the final placement.
        doorActor.updateHitRect()
        doorActor.onTap.add { _: Any? ->
            life.doorController.updateGrandpa()
        }
        // Safe-call: on a disposed life part the door is configured but never shown.
        container?.addChild(doorActor)
    }

    fun addSnowman(snowmanObj: SpineObject?) {
        // A failed snowman load arrives as null and is ignored.
        if (snowmanObj == null) return
        // Takes node 9's position and shifts it 125 units left; for a node at (300, 200) the
        // snowman lands at x 175, z 201.
        val pos = life.navGraph.getNode(9).pos.plus(Vector2(-124.99999f, 0.0f))
        val snowmanActor = SpineActor(stage, snowmanObj)
        snowmanActor.name = "snowman_spn"
        snowmanActor.animationName = "idle"
        snowmanActor.isZOrderUpdateEnabled = true
        snowmanActor.scale = 0.78124994f
        // The node's first coordinate becomes world X and its second becomes depth (world Z), with
        // Y kept on the ground at 0.
        snowmanActor.worldX = pos.toArray()[0]
        snowmanActor.worldY = 0.0f
        snowmanActor.worldZ = pos.toArray()[1] + 1f
        snowmanActor.updateHitRect()
        container?.addChild(snowmanActor)
        // Added in every season but only visible when the day's season id is "winter".
        snowmanActor.isVisible = (engine.context.day.seasonId == "winter")
        snowmanObj.setDefaultMix(0f)
        snowmanObj.isPlaying = true
        val snowmanCom = GrandpaSnowman.Companion
        snowmanCom.playJumpAnimation(snowmanObj)
        snowmanCom.playHeadAnimation(snowmanObj)
    }

    fun addStump(stumpObj: SpineObject) {
        val skinId = engine.context.day.seasonId
        // The season id doubles as the skin name, so the skeleton needs a skin for each season id.
        stumpObj.skeleton.setSkin(skinId)
        stumpObj.state.setAnimation(0, "animation", true)
        val pos = life.navGraph.getNode(35).pos
        val stumpActor = SpineActor(stage, stumpObj)
        stumpActor.animationName = "animation"
        stumpActor.name = "stump_spn"
        stumpActor.isZOrderUpdateEnabled = true
        stumpActor.scale = 0.78124994f
        stumpActor.worldX = pos.toArray()[0]
        stumpActor.worldY = 0.0f
        stumpActor.worldZ = pos.toArray()[1] + 2f
        stumpActor.updateHitRect()
        container?.addChild(stumpActor)
    }

    /**
     * Sits on node 8 with depth +2; the extra tree layer uses the same node at +1.
     */
    fun addTree(treeObj: SpineObject) {
        val pos = life.navGraph.getNode(8).pos
        val treeActor = SpineActor(stage, treeObj)
        treeActor.name = "tree_spn"
        treeActor.animationName = "idle"
        treeActor.isZOrderUpdateEnabled = true
        treeActor.scale = 0.78124994f
        treeActor.worldX = pos.toArray()[0]
        treeActor.worldY = 0.0f
        treeActor.worldZ = pos.toArray()[1] + 2f
        treeActor.updateHitRect()
        container?.addChild(treeActor)
        val skinId = engine.context.day.seasonId
        treeObj.setDefaultMix(0.25f)
        treeObj.isPlaying = true
        treeObj.skeleton.setSkin(skinId)
        treeObj.setAttachmentColor("tree_shadow", life.seasonTint)
        treeObj.state.setAnimation(0, "idle", true)
        // Runs the storm idle on track 1 over the base idle on track 0; with alpha 0 the storm
        // layer adds nothing to the pose.
        val stormTrack = treeObj.state.setAnimation(1, "idle_storm", true)
        stormTrack.setAlpha(0.0f)
    }

    fun addTreeAdd(spineObject: SpineObject) {
        val pos = life.navGraph.getNode(8).pos
        val actor = SpineActor(stage, spineObject)
        actor.name = "tree_add_spn"
        actor.animationName = "storm_leaf"
        actor.isZOrderUpdateEnabled = true
        actor.scale = 0.78124994f
        actor.worldX = pos.toArray()[0]
        actor.worldY = 0.0f
        actor.worldZ = pos.toArray()[1] + 1f
        actor.updateHitRect()
        container?.addChild(actor)
        val skinId = engine.context.day.seasonId
        // The extra layer shows only when the season id is "autumn" or "winter".
        actor.isVisible = (listOf("autumn", "winter").contains(skinId))
        spineObject.setDefaultMix(0f)
        spineObject.isPlaying = true
        // Culling is off for this object, so it is drawn whatever its reported bounds are.
        spineObject.useCulling = false
    }

    fun addWell(wellObj: SpineObject) {
        val skinId = engine.context.day.seasonId
        // Skin and slot colour are set before the actor is built, and the well keeps its
        // skeleton's default animation mix.
        wellObj.skeleton.setSkin(skinId)
        wellObj.setSlotColorTransform("well", floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f))
        val pos = life.navGraph.getNode(33).pos
        val wellActor = SpineActor(stage, wellObj)
        wellActor.name = "well_spn"
        wellActor.animationName = "animation"
        wellActor.isZOrderUpdateEnabled = true
        wellActor.scale = 0.78124994f
        wellActor.worldX = pos.toArray()[0]
        wellActor.worldY = 0.0f
        wellActor.worldZ = pos.toArray()[1] + 2f
        wellActor.updateHitRect()
        container?.addChild(wellActor)
    }

    /**
     * Returns an unloaded actor that is configured only by asset names; it has no load handler and
     * is not added to the container here.
     */
    fun createCat(): SpineActor {
        val cat = SpineActor(stage)
        cat.name = "cat"
        cat.assetName = "cat"
        cat.atlasName = "cat"
        cat.textureNames = arrayOf("cat.skel")
        cat.animationName = "walk/default"
        cat.scale = 0.31249997f
        cat.worldX = -54.0f
        cat.worldY = 0.0f
        cat.worldZ = 326.0f
        return cat
    }

    fun createChicken(skel: String): SpineActor {
        val chicken = SpineActor(stage)
        chicken.name = "chicken"
        chicken.assetName = "chicken"
        chicken.atlasName = "chicken"
        chicken.textureNames = arrayOf("$skel.skel")
        chicken.animationName = "walk"
        chicken.scale = 0.1f
        // Chickens do not take taps, and the Chicken script is attached before any assets have
        // loaded.
        chicken.isInteractive = false
        // Runs after the chicken's skeleton loads, because the spineObject holding the "circle"
        // attachment only exists then.
        chicken.loadSignal.add<SpineActor> {
            chicken.spineObject.setAttachmentColor("circle", life.seasonTint)
        }
        chicken.runScript(Chicken(chicken))
        return chicken
    }

    fun createCow(): SpineActor {
        val cow = SpineActor(stage)
        cow.name = "cow"
        cow.assetName = "cow"
        cow.atlasName = "cow"
        cow.textureNames = arrayOf("cow.skel")
        cow.animationName = "walk/default"
        cow.scale = 0.124999985f
        // Starts at a depth of 10000 with no X or Y set here.
        cow.worldZ = 10000.0f
        cow.loadSignal.add<SpineActor> {
            cow.spineObject.setAttachmentColor("shadow", life.seasonTint)
        }
        return cow
    }

    fun createDog(): SpineActor {
        val dog = SpineActor(stage)
        dog.animationName = "walk/default"
        dog.name = "dog"
        dog.assetName = "dog"
        dog.atlasName = "dog"
        dog.textureNames = arrayOf("dog.skel")
        dog.scale = 0.09374999f
        dog.worldX = -54.0f
        dog.worldY = 0.0f
        dog.worldZ = 326.0f
        // After loading, the dog's Shadow slot is lit from the season tint, and the dog is hidden
        // and then added. When the container is gone the handler returns before adding it.
        dog.loadSignal.add<SpineActor> {
            it.spineObject.setSlotColorTransform("Shadow", ColorTransform.fromLights(life.seasonTint))
            it.isVisible = false
            (container ?: return@add).addChild(it)
        }
        return dog
    }

    fun createGrandma(): SpineActor {
        val grandma = SpineActor(stage)
        grandma.name = "grandma"
        grandma.assetName = "grandma"
        grandma.atlasName = "grandma"
        grandma.textureNames = arrayOf("grandma.skel")
        grandma.animationName = "walk/0"
        grandma.scale = 0.78124994f
        // After loading, this handler sets the "russian" skin, tints the shadow, registers the tap
        // listener, attaches grandma and finally shows or hides the trace. The trace call comes
        // after addChild because setTraceVisible needs the container.
        grandma.loadSignal.add<SpineActor> { actor ->
            val gs = grandma.spineObject
            gs.skeleton.setSkin("russian")
            gs.setAttachmentColor("shadow", life.seasonTint)
            actor.updateHitRect()
            actor.onTap.addListener(life.grandmaSkinListener)
            (container ?: return@add).addChild(actor)
            setTraceVisible(grandma, engine.isTraceEnabled())
        }
        return grandma
    }

    fun createGrandpa(): SpineActor {
        val grandpa = SpineActor(stage)
        grandpa.name = "grandpa"
        grandpa.assetName = "grandpa"
        grandpa.atlasName = "grandpa"
        // Loads two skeleton files for the one actor.
        grandpa.textureNames = arrayOf("grandpa.skel", "fisherman.skel")
        grandpa.animationName = "walk/0"
        grandpa.scale = 0.78124994f
        // Uses the same order as grandma: skin and slot transforms first, then the hit rect,
        // container and trace, so the trace lands in the same container.
        grandpa.loadSignal.add<SpineActor> { actor ->
            val grandpaSpine = grandpa.spineObject
            grandpaSpine.skeleton.setSkin("holiday")
            // ColorTransform.create(0.0f) is applied to the hat, hat_1 and wite slots alike.
            grandpaSpine.setSlotColorTransform("hat", ColorTransform.create(0.0f))
            grandpaSpine.setSlotColorTransform("hat_1", ColorTransform.create(0.0f))
            grandpaSpine.setSlotColorTransform("wite", ColorTransform.create(0.0f))
            grandpaSpine.setAttachmentColor("fx_0003_glare_1", life.seasonTint)
            actor.updateHitRect()
            (container ?: return@add).addChild(actor)
            setTraceVisible(grandpa, engine.isTraceEnabled())
        }
        return grandpa
    }

    fun createHorse(): SpineActor {
        val horse = SpineActor(stage)
        horse.name = "horse"
        horse.assetName = "horse"
        horse.atlasName = "horse"
        horse.textureNames = arrayOf("horse.skel")
        horse.animationName = "walk/default"
        horse.scale = 0.124999985f
        horse.loadSignal.add<SpineActor> {
            horse.spineObject.setAttachmentColor("shadow_horse", life.seasonTint)
        }
        return horse
    }

    fun createPig(): SpineActor {
        val pig = SpineActor(stage)
        pig.name = "pig"
        pig.assetName = "pig"
        pig.atlasName = "pig"
        pig.textureNames = arrayOf("pig.skel")
        pig.animationName = "walk_1"
        pig.scale = 0.78124994f
        pig.isVisible = false
        // Once loaded, the pig's animation tracks are cleared, emptied with no mix and reset to
        // the setup pose. The pig stays hidden even after it is added.
        pig.loadSignal.add<SpineActor> { actor ->
            val pigSpine = pig.spineObject
            pigSpine.isPlaying = true
            pigSpine.state.clearTracks()
            pigSpine.state.setEmptyAnimations(0.0f)
            pigSpine.skeleton.setToSetupPose()
            actor.isVisible = false
            (container ?: return@add).addChild(actor)
        }
        return pig
    }

    fun createTractor(): SpineActor {
        val tractor = SpineActor(stage)
        tractor.animationName = "default"
        tractor.name = "tractor"
        tractor.assetName = "tractor"
        tractor.atlasName = "tractor"
        tractor.textureNames = arrayOf("tractor.skel")
        tractor.scale = 0.17187499f
        tractor.loadSignal.add<SpineActor> {
            it.spineObject.setAttachmentColor("shadow_tractor", life.seasonTint)
        }
        return tractor
    }

    /**
     * Uses a once-listener on the finish signal, so the skin listener runs for one finish event
     * only; the task is returned unstarted.
     */
    fun loadDoor(onLoaded: (SpineObject) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(engine.getRenderer(), grandpaZipPath, "grandpa", arrayOf("door.skel"))
        task.onFinishSignal.addOnceListener(SpineSkinListener(task, this, onLoaded))
        return task
    }

    fun setupTapHandlers() {
        // The callback gets the actor and a loaded flag, and the tap listener and AnimalActor
        // script are attached in either case.
        life.grandpaActor.loadAsync { grandpaActor, loaded ->
            grandpaActor.onTap.addListener(life.grandpaSkinListener)
            grandpaActor.runScript(AnimalActor(grandpaActor))
            if (loaded) {
                // The five "snd" events on the woodcutter and mini_scene animations are registered
                // only when loading succeeded, since stateData needs a loaded skeleton.
                grandpaActor.spineObject.stateData.addEvent("woodcutter/choop_wood", 160, "snd")
                grandpaActor.spineObject.stateData.addEvent("woodcutter/choop_wood_fail", 99, "snd")
                grandpaActor.spineObject.stateData.addEvent("woodcutter/choop_wood_fail_2", 161, "snd")
                grandpaActor.spineObject.stateData.addEvent("mini_scene/kick_the_apple_tree", 13, "snd")
                grandpaActor.spineObject.stateData.addEvent("mini_scene/kick_the_winter_tree", 15, "snd")
            }
            // Debug-only mood bar: a 100×5 black quad centred over the grandpa actor, with a white
            // full-size child named "mood_indicator" so it can be looked up by name.
            if (DebugFlags.enabled) {
                val colorBar = QuadShape()
                colorBar.setWidth(100f)
                colorBar.setHeight(5f)
                colorBar.x = -50f
                val grandpaActorRect = life.grandpaActor.hitRect
                val grandpaHitRectHeight = grandpaActorRect?.height ?: 0.0f
                // Sits 1.3 hit-rect heights above the origin, so a 120-unit rect gives y = -156.
                // Without a hit rect the bar sits at y 0.
                val y = grandpaHitRectHeight * -1.3f
                colorBar.y = y
                // All three channels come out as 0, so the bar is black.
                colorBar.color = ((255 * 0.0f).toInt().coerceAtMost(255) shl 16) or
                                 ((255 * 0.0f).toInt().coerceAtMost(255) shl 8) or
                                 (255 * 0.0f).toInt().coerceAtMost(255)
                grandpaActor.addChild(colorBar)
                val colorIndicator = QuadShape()
                colorIndicator.name = "mood_indicator"
                colorIndicator.setWidth(colorBar.width)
                colorIndicator.setHeight(colorBar.height)
                // At the bar's own origin it covers the bar exactly, being the same width and
                // height.
                colorIndicator.x = 0.0f
                colorIndicator.y = 0.0f
                colorIndicator.color = 0xFFFFFF
                colorBar.addChild(colorIndicator)
            }
        }
    }

    companion object
}

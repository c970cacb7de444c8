/*
 * Runs one door of a house scene: a front container with day and night variants, an optional back
 * sprite on the landscape root, pendulum swings for its leaves, and actors standing in the
 * doorway. The constructor registers a light-change listener, onPrepare resolves the host and
 * picks containers, and later light changes re-pick containers and re-tint them through apply(). A
 * tap on either front or back toggles isOpen, which drives both pendulums and plays a panned
 * sound. setOpen needs the door to be attached, and onFinish detaches the taps and disposes every
 * actor the door still holds.
 */
package interior

import app.core.Log2
import app.man.script.Man
import app.ui3.TapListener
import gl.particles.Vector2
import house.room.Pendulum
import house.room.RoomItem
import house.room.SceneLayer
import random.RandomSource
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureBitmap
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * name is both the host child's name on the landscape root and the prefix of the back sprites, as
 * in "door_back" or "door_back_night".
 */
class Door(room: SceneLayer, private val name: String = "door") : RoomItem(room) {
    // door animation
    val frontDoorAnimation = Pendulum()

    /**
     * Read-only view of the second pendulum, which drives "door_left"; init sets its mode to 1.
     */
    val leftDoorAnimation: Pendulum
        get() = myLeftDoorAnimation

    /**
     * Set in onPrepare: the landscape root's child named name, or the root itself when no such
     * child exists.
     */
    private lateinit var hostMc: DisplayObjectContainer
    /**
     * The front container for the current light state ("door_day" or "door_night"). Taps, pendulum
     * targets and actors all attach here.
     */
    lateinit var currentMc: DisplayObjectContainer
        private set
    private var myBackMc: DisplayObject? = null
    var isOpen = false
        private set
    /**
     * placeManAtDoor sets this, and the tap handler ignores taps while it is true.
     */
    var isBusy = false
    /**
     * True between onPrepare() and onFinish().
     */
    var isAttached = false
        private set
    /**
     * Half-width of the random horizontal spread around enterScreenPoint in placeManAtDoor.
     */
    var slideRange = 0
    /**
     * Must be set before a man is placed or a tap plays a sound, because its x gives both the
     * man's position and the sound pan.
     */
    lateinit var enterScreenPoint: Vector2
    /**
     * Measured once, from the host's scale, on the first updateFrontDoor call.
     */
    private var myBounds: Rectangle? = null
    private val myInteraction = TapListener()
    /** True while myInteraction listens on currentMc; onFinish detaches it and clears this. */
    private var frontTapAttached = false
    /**
     * Uses the same clickListener, so a tap on the back sprite toggles the door too.
     */
    private val myBackInteraction = TapListener()
    private val myActors = ArrayList<LandscapeActor>()
    var openSound: String? = null
    var closeSound: String? = null

    private val myLeftDoorAnimation = Pendulum()

    /**
     * Sets open, a state which can be changed by user.
     */
    fun setOpen(open: Boolean) {
        // A disposed door ignores the call, while a door outside onPrepare..onFinish throws.
        if (disposed) return
        if (!isAttached) {
            throw IllegalStateException("Door is not attached")
        }
        // Setting the state it already has does not restart the swing.
        if (isOpen == open) return
        isOpen = open
        updateDoorAnimations()
    }

    /**
     * "door_day" is required and "door_night" is optional. When the night container exists,
     * exactly one of the two is visible and the visible one becomes currentMc.
     */
    private fun updateFrontDoor(night: Boolean) {
        var dayMc: DisplayObjectContainer? = null
        val required = hostMc.getChildByNameOrNull("door_day")
        if (required == null) throw IllegalStateException("door_day is null, host.name=" + hostMc.name)
        dayMc = required as DisplayObjectContainer
        var nightMc: DisplayObjectContainer? = null
        val child: DisplayObject? = hostMc.getChildByNameOrNull("door_night")
        if (child != null) {
            nightMc = child as DisplayObjectContainer
        }
        if (nightMc != null) {
            dayMc.isVisible = !night
            nightMc.isVisible = night
            dayMc = if (night) nightMc else dayMc
        }

        // An unchanged container whose tap listener is still attached returns early, so the
        // listener is not attached twice.
        if (this::currentMc.isInitialized && currentMc === dayMc && frontTapAttached) return
        if (myInteraction.isAttached) {
            myInteraction.detach()
        }
        currentMc = dayMc
        // After the first call the bounds are kept, even when the host is re-measured on later
        // light changes.
        if (myBounds == null) {
            val scale = Vector2()
            DisplayUtil.measureScale(hostMc, scale)
            myBounds = Rectangle(0f, 0f, scale.components[0], scale.components[1])
        }
        dayMc.isInteractive=true
        // The listener moves to the newly chosen container, having been detached from the old one
        // above.
        myInteraction.attach(dayMc, clickListener)
        frontTapAttached = true
        // A new container has its own leaves, so the pendulums are retargeted and set to the
        // current isOpen.
        updateDoorAnimations()
    }

    private val clickListener = object : TapListener.TapHandler() {
        override fun onTap(e: PixiEvent) {
            if (isBusy) return
            val open = !isOpen
            setOpen(open)
            playSwitchSound(open)
        }
    }

    /**
     * Looks for "<name>_back", then "<name>_back_day". If neither exists it logs and returns,
     * keeping any earlier back sprite. If a day sprite exists, "<name>_back_night" is required.
     */
    private fun updateBackDoor(night: Boolean) {
        val landscapeRoot = room.house.landscape.rootPart.getContainer()
        var dayMc: DisplayObjectContainer? = null
        var child = landscapeRoot.getChildByNameOrNull("${name}_back") as DisplayObjectContainer?
        if (child == null) {
            child = landscapeRoot.getChildByNameOrNull("${name}_back_day") as DisplayObjectContainer?
        }
        if (child == null) {
            Log2.logSevere("door back not found, name=$name")
            return
        }
        val nightRequired = landscapeRoot.getChildByNameOrNull("${name}_back_night") as DisplayObjectContainer?
        if (nightRequired == null) throw IllegalStateException("Required value was null.")
        val nightMc: DisplayObjectContainer = nightRequired
        child.isVisible = !night
        nightMc.isVisible = night
        dayMc = if (night) nightMc else child
        // The same sprite as before keeps its existing listener.
        if (myBackMc === dayMc) return
        if (myBackMc != null) {
            myBackInteraction.detach()
        }
        myBackMc = dayMc
        dayMc.isInteractive=true
        myBackInteraction.attach(dayMc, clickListener)
    }

    /**
     * "door_right", when present, replaces "door" as the front pendulum's target, and "door_left"
     * gets the second pendulum. Open swings a leaf to max and closed swings it to min. Missing
     * leaves are skipped.
     */
    private fun updateDoorAnimations() {
        var mc: DisplayObject? = currentMc.getChildByNameOrNull("door")
        val leftMc = currentMc.getChildByNameOrNull("door_left")
        val rightMc: DisplayObject? = currentMc.getChildByNameOrNull("door_right")
        if (rightMc != null) {
            mc = rightMc
        }
        if (mc != null) {
            frontDoorAnimation.setTarget(mc)
            if (isOpen) {
                frontDoorAnimation.swingToMax()
            } else {
                frontDoorAnimation.swingToMin()
            }
        }
        if (leftMc != null) {
            myLeftDoorAnimation.setTarget(leftMc)
            if (isOpen) {
                myLeftDoorAnimation.swingToMax()
            } else {
                myLeftDoorAnimation.swingToMin()
            }
        }
    }

    private fun playSwitchSound(open: Boolean) {
        val soundManager = room.house.context.getSoundHandle() ?: return
        val soundName = if (open) openSound else closeSound
        // Maps x from 0..viewWidth to a pan of -1..1. For example, x=300 in a 1200-wide view gives
        // 300/1200*2-1 = -0.5.
        val dash = enterScreenPoint.components[0] / room.house.landscape.viewWidth * 2 - 1
        soundManager.startSound("core/$soundName", 1f, dash)
    }

    /**
     * Places the man at a random point near the door entrance and adds him to the door.
     */
    fun placeManAtDoor(man: Man) {
        // Taken out of the street controller so the man is held only by the door.
        if (man.streetLife.menController.hasMan(man)) {
            man.streetLife.menController.removeMan(man)
        }
        man.setUmbrellaEnabled(false)
        man.getManBody().setArmature("Front")
        val screenPoint = Vector2(0f, 0f)
        // r is in [0,1), so the offset lies in (-slideRange, slideRange]. For example,
        // slideRange=10 and r=0.25 give +5.
        screenPoint.components[0] =
            enterScreenPoint.components[0] + slideRange * 2 * (.5f - RandomSource.instance.nextFloat())
        screenPoint.components[1] = enterScreenPoint.components[1]
        // Street-container coordinates go through global space into currentMc's local space,
        // because the man becomes a child of currentMc.
        val worldPoint = man.streetLife.container.localToGlobal(screenPoint)
        val mcPoint = currentMc.globalToLocal(worldPoint)
        man.worldX = mcPoint.components[0]
        man.worldY = mcPoint.components[1]
        addActor(man)
        man.direction = 4
        // Marks the door busy, so taps stop toggling it.
        isBusy = true
        man.isOnBike = true
        man.isWaiting = false
    }

    /**
     * hostMc falls back to the landscape root when no child is named name, then both containers
     * are chosen for the current light.
     */
    override fun onPrepare() {
        isAttached = true
        val landscapeRoot = room.house.landscape.rootPart.getContainer()
        hostMc = landscapeRoot
        var rootHostMc: DisplayObjectContainer? = null
        val host: DisplayObject? = landscapeRoot.getChildByNameOrNull(name)
        if (host != null) {
            rootHostMc = host as DisplayObjectContainer
        }
        if (rootHostMc != null) {
            hostMc = rootHostMc
        }
        updateDoorStates()
    }

    override fun onFinish() {
        isAttached = false
        if (myInteraction.isAttached) myInteraction.detach()
        frontTapAttached = false
        if (myBackMc != null) {
            myBackInteraction.detach()
        }
        myBackMc = null
        // The range is fixed at the start. Each pass takes the last element and removeActor
        // shrinks the list, so three actors are removed as [2], [1], [0].
        for (i in myActors.indices) {
            val actor = myActors[myActors.size - 1]
            if (actor.isDisposed) {
                Log2.logSevere("Door.dispose(), actor is disposed, actor=$actor")
            }
            // Detached from its parent and from myActors before it is disposed.
            removeActor(actor)
            actor.dispose()
        }
    }

    override fun dispose() {
        // Removes the listener added in init.
        room.renderer.changed.removeListener(::onRoomLightSwitch)
        frontDoorAnimation.stop()
        myLeftDoorAnimation.stop()
        super.dispose()
    }

    /**
     * Inactive doors pause both swings rather than stopping them.
     */
    override fun onActiveChanged(value: Boolean) {
        frontDoorAnimation.setPaused(!value)
        myLeftDoorAnimation.setPaused(!value)
    }

    /**
     * Tints each present part: "door", "door_left", "door_right" and "door_top". A bitmap part is
     * tinted whole. A container part needs a "body" child and may have a "glass" child, which
     * takes airColorTransform while the light is on.
     */
    override fun apply() {
        val night = room.renderer.lightOn
        val dayMc = currentMc
        val doorChild = dayMc.getChildByNameOrNull("door")
        val leftChild = dayMc.getChildByNameOrNull("door_left")
        val rightChild = dayMc.getChildByNameOrNull("door_right")
        var topChild = dayMc.getChildByNameOrNull("door_top")
        var tmp: DisplayObject?
        var body: DisplayObject? = null
        var glass: DisplayObject? = null
        if (doorChild != null) {
            if (doorChild !is TextureBitmap) {
                tmp = doorChild as DisplayObjectContainer
                body = tmp.getChildByNameOrNull("body")
                if (body != null) {
                    glass = tmp.getChildByNameOrNull("glass")
                }
            } else {
                body = doorChild
            }
            if (body == null) throw IllegalStateException("Required value was null.")
            body.setColorTransform(colorTransform)
            glass?.setColorTransform(if (night) airColorTransform else colorTransform)
        }
        // The host's "door_frame" wins over currentMc's "frame". Either one is made
        // non-interactive.
        tmp = hostMc.getChildByNameOrNull("door_frame")
        var frame = (if (tmp != null) tmp else dayMc.getChildByNameOrNull("frame")) as TextureBitmap?
        frame?.isInteractive=false
        // For the left leaf a missing body is logged and apply returns, so the right, top, frame
        // and back sprite stay untinted.
        if (leftChild != null) {
            if (leftChild !is TextureBitmap) {
                tmp = leftChild as DisplayObjectContainer
                body = tmp.getChildByNameOrNull("body")
                if (body != null) {
                    glass = tmp.getChildByNameOrNull("glass")
                }
            } else {
                body = leftChild
                glass = null
            }
            if (body != null) {
                body.setColorTransform((colorTransform))
                if (glass != null) {
                    glass.setColorTransform((if (night) airColorTransform else colorTransform))
                }
            } else {
                Log2.logSevere("Door, body is null")
                return
            }
        }
        if (rightChild != null) {
            if (rightChild !is TextureBitmap) {
                tmp = rightChild as DisplayObjectContainer
                body = tmp.getChildByNameOrNull("body")
                if (body != null) {
                    glass = tmp.getChildByNameOrNull("glass")
                }
            } else {
                body = rightChild
                glass = null
            }
            if (body == null) throw IllegalStateException("Required value was null.")
            body!!.setColorTransform((colorTransform))
            if (glass != null) {
                glass!!.setColorTransform((if (night) airColorTransform else colorTransform))
            }
        }
        if (topChild != null) {
            if (topChild !is TextureBitmap) {
                tmp = topChild as DisplayObjectContainer
                body = tmp.getChildByNameOrNull("body")
                glass = if (body != null) {
                    tmp.getChildByNameOrNull("glass")
                } else {
                    glass
                }
            } else {
                body = topChild
                glass = null
            }
            if (body == null) throw IllegalStateException("Required value was null.")
            body!!.setColorTransform((colorTransform))
            if (glass != null) {
                glass!!.setColorTransform((if (night) airColorTransform else colorTransform))
            }
        }
        if (frame != null) {
            frame.setColorTransform((colorTransform))
        }
        // The back sprite is tinted whole, with airColorTransform while the light is on.
        if (myBackMc != null) {
            if (night) {
                myBackMc?.setColorTransform(airColorTransform)
            } else {
                myBackMc!!.setColorTransform(colorTransform)
            }
        }
    }

    /**
     * Index 0 puts the actor beneath the door's own children.
     */
    fun addActor(actor: LandscapeActor) {
        currentMc.addChildAt(actor, 0)
        myActors.add(actor)
    }

    /**
     * Uses the actor's actual parent, so removal works even after currentMc has switched between
     * day and night.
     */
    fun removeActor(actor: LandscapeActor) {
        val parent = actor.parent
        parent?.removeChild(actor)
        myActors.remove(actor)
    }

    /**
     * A light change can switch the day and night containers, so they are re-picked before
     * tinting.
     */
    private fun onRoomLightSwitch(event: Any?) {
        updateDoorStates()
        apply()
    }

    private fun updateDoorStates() {
        val night = room.renderer.lightOn
        updateFrontDoor(night)
        updateBackDoor(night)
    }

    init {
        leftDoorAnimation.setMode(1)
        room.renderer.changed.addListener(::onRoomLightSwitch)
    }
}

/*
 * Animates a single egg actor that bobs and rocks on the water and loops through the phases DIVE,
 * RISE, FLOAT and SINK, then back to DIVE. onAttachSetup builds the actor, adds it and its
 * reflection to the landscape, and registers tick on the stage ticker. onDetach undoes those
 * steps. phaseLevel runs from 0 at the surface to 1 when fully submerged and pushes the content
 * down by that fraction of the actor's height. phaseTimer counts milliseconds only during DIVE and
 * FLOAT, while RISE and SINK move phaseLevel instead.
 */
package ocean

import app.core.Log2
import gl.particles.Vector2
import landscape2.LandscapePart
import landscape2.LandscapeReflection
import app.random.RandomUtils
import rs.lib.mp.pixi.Rectangle
import kotlin.math.PI
import kotlin.math.sin

class OceanEggPart : LandscapePart() {
    lateinit var actor: EggActor
    private var phase = Phase.DIVE
    private var phaseLevel = 0f
    private var phaseTimer = 0L
    private var baseY = 0f
    /**
     * Resolves through the host landscape, so this part works only when attached under an
     * OceanLandscape; any other host fails the cast.
     */
    val landscape2: OceanLandscape2
        get() = (landscape as OceanLandscape).life

    private val landscapeReflection: LandscapeReflection
        get() = (landscape2.landscape as OceanLandscape).reflection
    lateinit var reflection: LandscapeReflection.Reflection

    private fun startDive() {
        // Starts fully submerged and waits 1000–4000 ms before the next rise.
        phaseLevel = 1f
        phaseTimer = RandomUtils.randomLong(1000, 4000)
    }

    private fun startFloat() {
        // Sits at the surface and floats for 500–1500 ms.
        phaseLevel = 0f
        phaseTimer = RandomUtils.randomFloat(500f, 1500f).toLong()
    }

    private fun switchPhase(newPhase: Phase) {
        // Only DIVE and FLOAT need setup; RISE and SINK start from the level the previous phase
        // left behind.
        phase = newPhase
        if (newPhase == Phase.DIVE) startDive()
        if (newPhase == Phase.FLOAT) startFloat()
    }

    private fun placeActor() {
        // Picks a random depth, then an x between the view's left and right edges mapped into root
        // coordinates, inset by one actor width on each side so the egg stays on screen.
        actor.worldZ = RandomUtils.randomFloat(70f, 150f)
        val minX = landscape2.root.globalToLocal(Vector2(0f, 0f)).toArray()[0]
        val maxX = landscape2.root.globalToLocal(Vector2(getRenderer2().getViewWidth().toFloat(), 0f)).toArray()[0]
        actor.setScreenX(RandomUtils.randomFloat(minX + actor.width, maxX - actor.width))
    }

    private fun tick(ms: Long) {
        // Fails fast if the actor has been removed while this listener is still registered.
        check(actor.parent != null)
        val dt = getStage2().renderer.ticker.deltaMs
        val time = getStage2().renderer.ticker.time
        // Maps time onto 0..PI every 2000 ms, so sin stays in 0..1 and the bob only pushes the egg
        // down from baseY; at time 1000 the offset is 35.8 * 0.05 = 1.79.
        val waterPhase = (time % 2000L) * PI.toFloat() / 2000L
        // Completes one full sine cycle every 3000 ms for the rocking rotation.
        val rotatePhase = (time % 3000L) * (2 * PI).toFloat() / 3000L
        val waterAmplitude = 0.05f
        // Bob on the waves, shifted down by the current dive level
        actor.content.y = baseY + actor.height * waterAmplitude * sin(waterPhase) + phaseLevel * actor.height
        actor.content.rotation = sin(rotatePhase) * 0.09817477f
        when (phase) {
            Phase.DIVE -> {
                phaseTimer -= dt
                if(phaseTimer < 0) {
                    phaseTimer = 0
                    // The egg becomes visible again only once it is placed at a fresh spot, then
                    // rises from level 1.
                    actor.isVisible = true
                    placeActor()
                    switchPhase(Phase.RISE)
                }
            }
            Phase.FLOAT -> {
                phaseTimer -= dt
                if (phaseTimer < 0) {
                    phaseTimer = 0
                    switchPhase(Phase.SINK)
                }
            }
            Phase.RISE -> {
                // The rise is linear, so going from level 1 to 0 takes 3000 ms of ticker time.
                phaseLevel -= dt / 3000f
                if (phaseLevel < 0) {
                    phaseLevel = 0f
                    switchPhase(Phase.FLOAT)
                }
            }
            Phase.SINK -> {
                // Sinking speeds up with depth: at level 0 a 16 ms frame adds 16/5000 = 0.0032,
                // and at level 0.5 the rate is six times that.
                phaseLevel += dt * (1 + phaseLevel * 10) / 5000f
                if (phaseLevel > 1) {
                    phaseLevel = 1f
                    // Hidden once fully under, so the next DIVE can move it unseen.
                    actor.isVisible = false
                    switchPhase(Phase.DIVE)
                }
            }
        }
    }

    override fun onAttachSetup() {
        Log2.i("OceanEggPart.doAttach()")
        val eggHunt = context2.eggHunt
        val egg = eggHunt.getEgg(15)
        val a = EggActor(egg, requiredContext)
        a.name = "egg1"
        a.rotation = 0f
        a.scale = 2f
        val factor = 2f
        // Uses the actor's size before height is overwritten on the next line, while baseY uses
        // the new 35.8 height, which gives 17.9.
        a.clipRect = (Rectangle(-a.width * factor / factor, -a.height, a.width * factor, a.height))
        a.height = 35.8f
        baseY = 0.5f * a.height

        a.content.y = baseY
        actor = a
        landscape2.root.addChild(actor)
        reflection = LandscapeReflection.Reflection(actor)
        reflection.alpha = 0.4f
        landscapeReflection.addReflection(reflection)
        // All phase changes come from this listener, and onDetach removes the same reference.
        getStage2().renderer.ticker.onTick.add(::tick)
        // The initial phase is DIVE, so the egg starts submerged with a random wait.
        if (phase == Phase.DIVE) startDive()

    }


    override fun onDetach() {
        Log2.i("OceanEggPart.doDetach()")
        // The parent check lets detach cope with an actor that is already off the root.
        if (actor.parent != null) landscape2.root.removeChild(actor)
        getStage2().renderer.ticker.onTick.remove(::tick)
        landscapeReflection.removeReflection(reflection)
    }

    enum class Phase {
        SINK, RISE, FLOAT, DIVE
    }

}

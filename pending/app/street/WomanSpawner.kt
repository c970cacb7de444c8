package app.street

import app.carriage.CarriageSymbol
import app.man.script.WomanAvatarPart
import app.street.creature.CreatureExitController
import app.core.DirectionUtils
import app.core.Size
import kotlin.math.abs
import random.RandomSource
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.actor.ActorEvent

/**
 * Spawns a woman with a carriage.
 */
public class WomanSpawner(streetLife: StreetLife) : ScriptedSpawner(streetLife) {

    init {
        delayRange = DELAY_RANGE
    }

    override fun canRun(): Boolean {
        val hour = streetLife.context.moment.localRealHour
        val season = streetLife.context.day.seasonId

        // The hour is fractional, so 8.5 means after half past eight; no walks in winter.
        return hour > 8.5 && hour < 20 && season != "winter"
    }

    override fun getTargetCount(): Int = if (RandomSource.Default.nextDouble() < 0.1) 1 else 0

    public override fun spawnOne(isIntro: Boolean) {
        val scale = streetLife.scaleFactor * 0.35f
        val menController = streetLife.menController

        // Created through the controller's factory, but the woman is fully controlled by the
        // script below, not by the crowd logic.
        val man = menController.manFactory.createFromName("woman")
        man.profileProjection = true
        man.isSelectable = false
        man.canRing = false
        man.canTap = false
        man.isBusy = false
        man.isInteractive = false
        val body = man.getManBody() as WomanAvatarPart
        // Pose 2 is the body pose used while pushing the carriage.
        body.pose = 2

        man.resetMovement()
        val targetStreet = menController.randomiseStreet()
        // Timer spawns start at a street edge; startup spawns start somewhere along the street.
        val targetLocation = if (isIntro) menController.randomiseStreetEntrance(targetStreet) else menController.randomiseStreetLocation(targetStreet)
        man.setStop(targetLocation)
        val carriageSymbol = CarriageSymbol(streetLife)
        carriageSymbol.selectSymbol()
        // Disposing the woman disposes her carriage too, so the carriage never outlives her.
        man.onDisposed.add(ActorDisposeListener(carriageSymbol))
        carriageSymbol.scale = man.scale
        carriageSymbol.direction = man.direction
        // Velocity is computed first so the carriage copies the walking speed.
        man.updateVelocityX()
        carriageSymbol.vx = abs(man.vx)

        carriageSymbol.worldY = man.worldY
        carriageSymbol.worldZ = man.worldZ
        // The carriage is placed 68 scaled units ahead of the woman.
        var dx = 68 * scale * carriageSymbol.scaleX
        carriageSymbol.worldX = man.worldX + dx
        streetLife.addActor(carriageSymbol)
        if (isIntro) {
            // For edge spawns both shift back by half the carriage width along the walking
            // direction so the pair enters from off screen.
            dx = dx + carriageSymbol.width / 2 * DirectionUtils.toSign(man.direction)
            man.worldX = man.worldX - dx
            carriageSymbol.worldX = carriageSymbol.worldX - dx
        }
        carriageSymbol.start()

        val script = CreatureExitController(man, targetStreet)
        man.toDisposeOnExit = true
        man.runScript(script)
    }

    class ActorDisposeListener internal constructor(private val symbol: CarriageSymbol) : ObjectEventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent) {
            // Guards against a double dispose if the carriage was already removed elsewhere.
            if (!symbol.isDisposed) {
                symbol.dispose()
            }
        }

    }

    companion object {
        /**
         * Spawner delay range.
         */
        private val DELAY_RANGE = Size(5000f, 300_000f)
    }


}

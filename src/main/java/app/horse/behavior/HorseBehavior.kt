/*
 * Base for horse scripts; exposes the script's actor, cast to HorseSprite, as horse.
 */
package app.horse.behavior

import app.horse2.HorseSprite
import rs.lib.mp.gl.actor.Actor2dScript

abstract class HorseBehavior(horse: HorseSprite) : Actor2dScript(horse) {
    val horse: HorseSprite
        get() = actor as HorseSprite
}

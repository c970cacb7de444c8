/*
 * Inputs for building creatures; Creature's constructor requires landscape to be non-null, and
 * weather is optional.
 */
package app.walk

import app.anim.ArmatureFactoryRegistry
import landscape2.Landscape
import landscape2.LandscapeView3
import yo.lib.mp.model.weather.MomentWeather

abstract class CreatureContext {
    var landscape: LandscapeView3? = null
    var viewport: Landscape? = null
    var weather: MomentWeather? = null
    lateinit var armatureFactoryCollection: ArmatureFactoryRegistry
}

/*
 * Ties a creature context to its StreetLife, taking the landscape, viewport and armature factories
 * from it at construction.
 */
package app.street.creature

import app.street.StreetLife

class CreatureContext(val streetLife: StreetLife) : app.walk.CreatureContext() {

    /**
     * Throws IllegalStateException if streetLife has no armatureFactories.
     */
    init {
        landscape = this.streetLife.requiredContext
        viewport = streetLife.landscape
        armatureFactoryCollection = checkNotNull(streetLife.armatureFactories)
    }
}

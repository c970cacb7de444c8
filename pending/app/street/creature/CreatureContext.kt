package app.street.creature

import app.street.StreetLife

class CreatureContext(val streetLife: StreetLife) : app.walk.CreatureContext() {

    /**
     * Throws IllegalStateException if streetLife has no soundController.
     */
    init {
        landscape = this.streetLife.landscape
        viewport = streetLife.viewport
        armatureFactoryCollection = checkNotNull(streetLife.soundController)
    }
}

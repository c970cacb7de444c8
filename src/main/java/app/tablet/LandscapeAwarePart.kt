/*
 * A base part that exposes the landscape of its landscapeNest. The nest must be assigned before
 * landscape is read.
 */
package app.tablet

import app.ui3.ContainerPart
import landscape2.Landscape
import landscape2.LandscapeView2

abstract class LandscapeAwarePart : ContainerPart() {

    lateinit var landscapeNest: LandscapeView2

    val landscape: Landscape
        get() = landscapeNest.landscape

}

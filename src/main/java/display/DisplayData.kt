/*
 * Mutable record of a display's name, type, Transform and Vector2.
 */
package display

import gl.particles.Vector2

class DisplayData {
    lateinit var name: String
    lateinit var type: String
    var shape: Transform = Transform()
    var transform: Vector2 = Vector2()

    companion object
}

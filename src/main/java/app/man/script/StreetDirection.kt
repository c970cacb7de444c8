package app.man.script

/**
 * The direction values of a man on the street: East and West along x (the actors' directions 1,
 * toward +x, and 2), North into the depth (growing z, seen from the back, as a man entering a
 * door: 3) and South out of it (falling z, seen from the front, as a man coming out: 4).
 */
object StreetDirection {
    const val East = 1
    const val West = 2
    const val North = 3
    const val South = 4
}

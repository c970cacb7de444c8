package app.entity

/**
 * A member of a scene that belongs to a kind, told by [typeId]. The village counts its residents by
 * kind: a chicken's kind is the route node it keeps to.
 */
interface Entity {
    val typeId: Int
}

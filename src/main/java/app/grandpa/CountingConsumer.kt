package app.grandpa

import app.entity.Entity

internal class CountingConsumer(private val counts: MutableMap<Int, Int>) : (Entity) -> Unit {
    override fun invoke(entity: Entity) {
        // one more entity of this type
        counts[entity.typeId] = counts[entity.typeId]?.let { 1 + it } ?: 1
    }
}

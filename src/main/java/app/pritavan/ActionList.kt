/*
 * Ordered, mutable list of action items looked up by id; hasAny, unset and contains forward to the
 * same few operations, and equality follows the elements in order.
 */
package app.pritavan

class ActionList {
    val items: MutableList<ActionItem> = mutableListOf()

    fun add(action: ActionItem) {
        items += action
    }

    fun isNotEmpty() = items.isNotEmpty()
    fun hasAny() = isNotEmpty()
    fun unset(id: Int) = removeById(id)
    fun containsId(id: Int) = items.any { it.id == id }
    operator fun contains(id: Int) = containsId(id)
    fun removeById(id: Int) {
        // Removes every item with that id, because add does not stop duplicates; an absent id
        // leaves the list unchanged.
        items.removeAll { it.id == id }
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other !is ActionList) return false
        // The hash is the list's own hash, so differing hashes settle inequality before the
        // element loop.
        val hashEquals = hashCode() == other.hashCode()
        if (!hashEquals) return false
        if (items.size != other.items.size) return false
        for (i in items.indices) {
            if (items[i] != other.items[i]) return false
        }
        return true
    }

    override fun hashCode(): Int {
        val hash = items.hashCode()
        return hash
    }

    override fun toString(): String {
        val sb: StringBuilder = StringBuilder()
        sb.append("menu flags=")
        sb.append(items.joinToString(separator = ","))
        return sb.toString()
    }
}

/*
 * Pairs a shown name with an action id; toString gives the name.
 */
package app.activity

class NamedItem(private var name: String, @JvmField var id: String) {
    override fun toString(): String {
        return name
    }
}

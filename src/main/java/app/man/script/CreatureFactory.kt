/*
 * Keeps a table from creature names to builders, filled once in init, and turns a name plus a
 * CreatureContext into a new creature. Every call to create runs the builder again, so each call
 * yields a fresh object. An unregistered name is logged and returns null instead of throwing.
 */
package app.man.script

import app.cat.Cat
import app.core.Log2
import app.gifts.MorozCreature
import app.street.creature.ColorScheme
import app.street.creature.CreatureContext
import dog.Dog

object CreatureFactory {
    /**
     * Written only by init and read only by create. Lookups need the exact lowercase key, so
     * "Girl" finds nothing.
     */
    private var builders: HashMap<String, SchemeFactory>
    /**
     * Holds four of the seven registered names; moroz, cat and dog are in the builder table but
     * not in this array.
     */
    @JvmField
    val creatureNames = arrayOf("gentleman", "woman", "girl", "boy")

    init {
        val map = HashMap<String, SchemeFactory>()
        map["gentleman"] = object : SchemeFactory() {
            override fun createScheme(creatureContext: CreatureContext): Man {
                return PersonModel(creatureContext)
            }
        }
        map["moroz"] = object : SchemeFactory() {
            override fun createScheme(creatureContext: CreatureContext): Man {
                return MorozCreature(creatureContext)
            }
        }
        map["woman"] = object : SchemeFactory() {
            override fun createScheme(creatureContext: CreatureContext): Man {
                return WomanCreature(creatureContext)
            }
        }
        map["girl"] = object : SchemeFactory() {
            override fun createScheme(creatureContext: CreatureContext): Man {
                return GirlContext(creatureContext)
            }
        }
        map["boy"] = object : SchemeFactory() {
            override fun createScheme(creatureContext: CreatureContext): Man {
                return Boy(creatureContext)
            }
        }
        map["cat"] = object : SchemeFactory() {
            override fun createScheme(creatureContext: CreatureContext): Cat {
                return Cat(creatureContext)
            }
        }
        map["dog"] = object : SchemeFactory() {
            override fun createScheme(creatureContext: CreatureContext): Dog {
                return Dog(creatureContext)
            }
        }
        builders = map
    }

    @JvmStatic
    fun create(creatureContext: CreatureContext, name: String): ColorScheme? {
        // For an unregistered name the builder is null and create returns null, so a caller that
        // casts the result to a non-null type, as ManFactory.createFromName does, throws at that
        // cast.
        val builder = builders[name]
        if (builder == null) {
            Log2.logSevere("ClassicCreatureFactory.create(), builder not found, name=$name")
            return null
        }
        return builder.createScheme(creatureContext)
    }
}

/*
 * Base for scripts that drive a man, exposing him as a field.
 */
package app.man.script

import rs.lib.mp.gl.actor.Actor2dScript

abstract class ManScript(man: Man) : Actor2dScript(man) {

    @JvmField
    var man: Man = man

}

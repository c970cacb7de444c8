package app.man.script

import script.ScriptBase

/**
 * Exposes the man as a field typed as Man for route and motion subclasses.
 */
abstract class ManScript(man: Man) : ScriptBase(man) {

    @JvmField
    var man: Man = man

}

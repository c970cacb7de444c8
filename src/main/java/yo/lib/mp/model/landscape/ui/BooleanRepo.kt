package yo.lib.mp.model.landscape.ui

/**
 * Where a check box keeps its value: reading b gives the stored flag, setting it stores the new one.
 */
interface BooleanRepo {
    var b: Boolean
}

/*
 * Collects the LandscapeInfoDelta records of one batch, keeping one list per landscape id in the
 * order they were put.
 */
package yo.lib.mp.model.landscape

import java.util.ArrayList

class LandscapeInfoCollectionDelta {
    val map = HashMap<String,ArrayList<LandscapeInfoDelta>>()

    fun put(landscapeId: String, delta: LandscapeInfoDelta) {
        var list = map[landscapeId]
        if (list == null) {
            list = arrayListOf()
            map[landscapeId] = list
        }
        list.add(delta)
    }

}

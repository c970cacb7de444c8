package yo.lib.mp.model.landscape.showcase

import app.util2.AppInitializer
import rs.lib.mp.json.JsonUtils
import app.model.LandscapeGroup

class GroupModel {
    var groupId: Long = 0
    /**
     * Assigned only by read(); reading it before read() has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var serverModel: ServerGroupModel
    var localModel = LocalGroupModel()

    /**
     * Fills this model from its parts:
     * [entity] - record stored in the local database
     * [serverModel] - info object received from API server
     */
    fun read(serverModel: ServerGroupModel, entity: LandscapeGroup) {
        AppInitializer.assertMainThread()
        val localJson = entity.localJson
        val localParsedJson = JsonUtils.parseJson(localJson)
        // Only the local state is parsed from the entity; the server part is taken as given.
        localModel = LocalGroupModel.fromJson(localParsedJson)
        groupId = entity.groupId
        this.serverModel = serverModel
    }
}

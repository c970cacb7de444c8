/*
 * Keeps the showcase state: stored metadata, the parsed server model, the ordered group list and a
 * lookup from landscape short id to landscape model. read restores this state from stored
 * entities. updateWithServerJson replaces it from a fresh server response, carrying over each
 * known group's local model and flagging groups and landscapes that were not seen before. The
 * short-id lookup is rebuilt after every change to groups.
 */
package yo.lib.mp.model.landscape.showcase

import app.time.TimeUtils
import app.util2.AppInitializer
import app.model.LandscapeGroup
import app.model.LandscapeShowcase
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import app.telemetry.CrashReporting

class ShowcaseModel {
    var id: Long = 0
    var timestamp: Long = 0
    var groupCount: Long = 0
    var versionCheckTimestamp: Long = 0
    var groups: List<GroupModel> = ArrayList()
    lateinit var serverModel: ServerShowcaseModel
    lateinit var serverJsonString: String
    /**
     * Filled only by updateLandscapeMap; if the same short id appears in several groups, the last
     * group iterated wins.
     */
    private val shortIdToLandscapeModel = HashMap<Int, ShowcaseLandscapeModel>()

    /**
     * Returns the short ids in the server group that are absent from the lookup.
     * updateWithServerJson calls this before rebuilding the lookup, so the result holds ids that
     * are new since the previous state.
     */
    private fun collectNewLandscapeIds(serverGroupModel: ServerGroupModel): List<Int> {
        val result = ArrayList<Int>()
        for (it in serverGroupModel.landscapes) {
            val shortId = it.id
            if (shortIdToLandscapeModel[shortId] == null) {
                result.add(shortId)
            }
        }
        return result
    }

    /**
     * Resolves each short id to a full landscape id and creates a LandscapeInfo when none exists.
     * It then marks the landscape new and not yet notified, stamped with the same current time.
     */
    private fun markNewLandscapes(shortIds: List<Int>) {
        val now = Clock.now()
        for (shortId in shortIds) {
            val landscapeId = LandscapeServer.resolvePhotoLandscapeId(shortId.toString())
            var infoModel = LandscapeInfoCollection.getOrNull(landscapeId)
            if (infoModel == null) {
                infoModel = LandscapeInfo(landscapeId)
                LandscapeInfoCollection.put(infoModel)
            }
            Log2.info("New landscape found in ShowcaseModel, shortId=" + shortId)
            infoModel.isNew = true
            infoModel.isNotified = false
            infoModel.timestamp = now
        }
    }

    private fun updateLandscapeMap() {
        shortIdToLandscapeModel.clear()
        groups.forEach { group ->
            val serverGroupModel = group.serverModel
            val count = serverGroupModel.landscapes.size
            for (i in 0 until count) {
                val landscapeModel = serverGroupModel.landscapes[i]
                shortIdToLandscapeModel[landscapeModel.id] = landscapeModel
            }
        }
    }

    val isLoaded: Boolean
        get() {
            AppInitializer.ensureInitialized()
            // Becomes true once serverModel is assigned. read returns early when the stored JSON
            // is null, so in that case the model stays unloaded.
            return ::serverModel.isInitialized
        }

    val isVersionCheckTimedOut: Boolean
        get() {
            AppInitializer.ensureInitialized()
            // The timeout is one hour (3,600,000 ms) under the debug flag and otherwise 24 hours
            // (86,400,000 ms).
            val timeoutPeriod = if (DebugFlags.shortVersionCheck) 1 * 60 * 60 * 1000L else 24 * 60 * 60 * 1000L
            return Clock.now() - versionCheckTimestamp > timeoutPeriod
        }

    fun read(entity: LandscapeShowcase, groupEntities: List<LandscapeGroup>) {
        AppInitializer.ensureInitialized()
        id = entity.id
        timestamp = TimeUtils.parseTimestamp(entity.timestamp)
        groupCount = entity.groupCount
        versionCheckTimestamp = entity.versionCheckTimestamp
        // With no stored server JSON, only the metadata above is set; serverModel and groups keep
        // their previous values.
        val text = entity.serverJson ?: return
        serverJsonString = text
        val json = try {
            JsonUtils.parseJson(serverJsonString)
        } catch (e: Exception) {
            // Attaches the unparsable text to crash reporting before rethrowing the error.
            CrashReporting.instance.setStringKey("text", serverJsonString)
            throw e
        }
        serverModel = ServerShowcaseModel.fromJson(json)
        val groupList: MutableList<GroupModel> = mutableListOf()
        groups = groupList
        for (entityGroup in groupEntities) {
            val groupModel = GroupModel()
            // Stored groups whose id is not in the server model are dropped; the resulting order
            // follows groupEntities.
            val serverGroupModel = serverModel.groupMap()[entityGroup.groupId]
            if (serverGroupModel != null) {
                groupModel.read(serverGroupModel, entityGroup)
                groupList.add(groupModel)
            }
        }
        updateLandscapeMap()
    }

    fun updateWithServerJson(serverJsonString: String, serverModel: ServerShowcaseModel) {
        AppInitializer.ensureInitialized()
        this.serverJsonString = serverJsonString
        this.serverModel = serverModel
        timestamp = TimeUtils.parseTimestamp(serverModel.versionTimestamp)
        groupCount = serverModel.totalGroupCount.toLong()
        val currentTimeMs = Clock.now()
        val newLandscapeShortIds = ArrayList<Int>()
        val oldGroups = groups
        val newGroups = ArrayList<GroupModel>()
        groups = newGroups
        val serverGroups = serverModel.groups
        for (serverGroup in serverGroups) {
            val groupModel = GroupModel()
            groupModel.groupId = serverGroup.id
            groupModel.serverModel = serverGroup
            // A group that already existed keeps its local model, and only such groups contribute
            // new-landscape ids.
            val existing = oldGroups.find { it.groupId == groupModel.groupId }
            if (existing != null) {
                groupModel.localModel = existing.localModel
                newLandscapeShortIds.addAll(collectNewLandscapeIds(serverGroup))
            } else {
                // On the first load (no previous groups), new groups are not flagged, so an
                // initial fetch does not mark everything new.
                if (oldGroups.isNotEmpty()) {
                    groupModel.localModel.timestamp = currentTimeMs
                    groupModel.localModel.isNew = true
                    groupModel.localModel.isNotified = false
                }
            }
            newGroups.add(groupModel)
        }
        updateLandscapeMap()
        Log2.debug("ShowcaseModel", "updateWithServerJson: groups=" + newGroups.size)
        if (newLandscapeShortIds.isNotEmpty()) {
            // Marking is deferred to the thread controller; the id list is captured and is not
            // modified after posting.
            Clock.threadController().post {
                Log2.debug("ShowcaseModel", "updateWithServerJson: new landscapes " + newLandscapeShortIds.size)
                markNewLandscapes(newLandscapeShortIds)
            }
        }
    }
}

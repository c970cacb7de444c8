package app.comments

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

/**
 * Asks the comment server to lift the signed-in commenter's block of another commenter.
 */
class UnblockCommenterRequest {
    var commenterToken: String = ""
    var commenterHex: String = ""

    /**
     * Both keys are always sent, with empty strings when unset.
     */
    fun toJson(): JsonObject {
        val result = mutableMapOf<String, JsonElement>()
        JsonUtils.putString(result, "commenterToken", commenterToken)
        JsonUtils.putString(result, "commenterHex", commenterHex)
        return JsonObject(result)
    }
}

/*
 * String value written under a key chosen by the caller instead of "value", and a null value
 * writes no key. Without a reflectJson override, reading JSON fills only error and source.
 */
package yo.lib.mp.model.yodata

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtils

class YoValue(
    var value: String?,
    private val keyName: String
) : YoDataEntity() {

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        val value = this.value
        if (value != null) {
            when (value) {
                is String -> JsonUtils.putString(map, keyName, value)
                else -> throw IllegalArgumentException("NOT implemented: ${this.value}")
            }
        }
    }
}

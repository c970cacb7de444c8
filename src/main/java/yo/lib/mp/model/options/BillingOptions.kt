/*
 * Binds the "billing" options node to YoModel.billingModel, which does all JSON reading and
 * writing for this node.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.YoModel

object BillingOptions : OptionsNode("billing") {

    override fun doReadJson(json: JsonObject?) {
        YoModel.billingModel.readJson(json)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        YoModel.billingModel.writeJson(parent)
    }
}

/*
 * Bridges YoModel.licenseManager into the options tree under the "license" key. Reading hands the
 * JSON to the manager and subscribes to its changes, which then call invalidate() on the options.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.YoModel

object LicenseOptions: OptionsNode("license") {

    override fun doReadJson(json: JsonObject?) {
        YoModel.licenseManager.readJson(json)
        YoModel.licenseManager.onChange.listen(onLicenseManagerChange)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        YoModel.licenseManager.writeJson(parent)
    }

    private val onLicenseManagerChange = { invalidate() }
}

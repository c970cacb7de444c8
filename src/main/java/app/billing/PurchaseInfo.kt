/*
 * Holds one store purchase read from a JSON object shaped as a "subscription" node with a
 * signature and a nested "purchase" object. parseJson fills the fields and keeps the raw purchase
 * text. writeTo writes the same shape back, reusing that raw text when it is present so any extra
 * keys survive a round trip. equals compares the parsed fields, while hashCode and toString use
 * only the raw text.
 */
package app.billing

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

class PurchaseInfo {
    private var originalJson: String? = null
    private var signature: String? = null
    /**
     * lateinit: reading orderId or sku before a purchase with those keys has been parsed throws
     * UninitializedPropertyAccessException, which also affects equals and the fallback branch of
     * writeTo.
     */
    lateinit var orderId: String
    lateinit var sku: String
    private var packageName: String? = null
    private var purchaseState = -1
    private var token: String? = null
    private var autoRenewing = true
    private var purchaseId: String? = null

    /**
     * When "purchase" is missing, the fields keep their defaults and originalJson gets whatever
     * toJsonString returns for null.
     */
    fun parseJson(json: JsonObject) {
        val jlib = JsonUtils.getByPath(json, "subscription")
        signature = JsonUtils.getString(jlib, "signature")
        val purchase = JsonUtils.getByPath(jlib, "purchase")
        if (purchase != null) {
            parsePurchase(purchase)
        }
        originalJson = JsonUtils.toJsonString(purchase)
    }

    private fun parsePurchase(jlib: JsonElement) {
        // orderId and productId are required: a missing key makes checkNotNull throw
        // IllegalStateException and aborts the parse.
        orderId = checkNotNull(JsonUtils.getString(jlib, "orderId"))
        sku = checkNotNull(JsonUtils.getString(jlib, "productId"))
        packageName = JsonUtils.getString(jlib, "packageName")
        purchaseState = JsonUtils.getIntOrDefault(jlib, "purchaseState", -1)
        token = JsonUtils.getString(jlib, "token")
        // The "token" key wins, and "purchaseToken" is read only when "token" is absent.
        if (token == null) {
            token = JsonUtils.getString(jlib, "purchaseToken")
        }
        purchaseId = JsonUtils.getString(jlib, "purchaseId")
        // A missing autoRenewing key parses as false, unlike the field's initial true.
        autoRenewing = JsonUtils.getBoolean(jlib, "autoRenewing",false)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is PurchaseInfo) {
            return false
        }
        return (this.sku == other.sku
                && this.orderId == other.orderId
                && this.autoRenewing == other.autoRenewing
                && this.purchaseState == other.purchaseState
                && this.token == other.token
                && this.purchaseId == other.purchaseId)
    }

    fun writeTo(parent: MutableMap<String, JsonElement>) {
        val jlib = JsonUtils.putNewObject(parent, "subscription")
        JsonUtils.putString(jlib, "signature", signature)
        // The raw text is re-parsed so the written purchase matches what was read. The else branch
        // writes only orderId, productId, purchaseId and purchaseState.
        if (originalJson != null) {
            val jpurchase = JsonUtils.parseJson(originalJson!!)
            jlib.put("purchase", jpurchase)
        } else {
            val jpurchase = JsonUtils.putNewObject(jlib, "purchase")
            JsonUtils.putString(jpurchase, "orderId", orderId)
            JsonUtils.putString(jpurchase, "productId", sku)
            JsonUtils.putString(jpurchase, "purchaseId", purchaseId)
            JsonUtils.putInt(jpurchase, "purchaseState", purchaseState)
        }
    }

    override fun hashCode(): Int {
        return originalJson?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "Purchase. Json: $originalJson"
    }
}

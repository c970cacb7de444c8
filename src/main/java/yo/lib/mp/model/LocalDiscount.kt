/*
 * A time-limited discount tied to a yearly discount id. It is active until expirationGmt and is
 * saved under the "localDiscount" key.
 */
package yo.lib.mp.model

import app.time.TimeUtils
import app.core.Clock
import rs.lib.mp.json.JsonUtils
import kotlinx.serialization.json.JsonElement

class LocalDiscount {
    lateinit var yearDiscountId: String
    var expirationGmt: Long = 0

    /**
     * Throws for any id that findDiscountPercent does not know, since a known discount never
     * yields 0.
     */
    fun getValuePercent(): Int {
        val percent = findDiscountPercent(this.yearDiscountId)
        check(percent != 0) { "Unexpected id=" + this.yearDiscountId }
        return percent
    }

    /**
     *
     * @param durationDays 0 - today
     */
    fun initWithDurationDays(durationDays: Long) {
        // Expiry is the start of the local day that is durationDays + 1 after today. Example: 0
        // gives the start of tomorrow, and 2 gives the start of the third day ahead, converted to
        // GMT.
        val timeZoneOffset = TimeUtils.getOffset()
        val dayStart = TimeUtils.startOfDay(TimeUtils.nowLocal())
        this.expirationGmt = TimeUtils.toUtc(
            dayStart + (durationDays + 1) * 86400000L,
            timeZoneOffset
        )
    }

    fun isActive(): Boolean {
        return TimeUtils.isUnset(this.expirationGmt).not() && this.expirationGmt > TimeUtils.nowGmt()
    }

    fun readJson(optionsJson: JsonElement?) {
        // If the key is missing, the method returns and the current values are kept. If the key is
        // present, "id" must be there as well, or checkNotNull throws.
        val discountJson = JsonUtils.getByPath(optionsJson, "localDiscount") ?: return
        this.yearDiscountId = checkNotNull(JsonUtils.getString(discountJson, "id"))
        val gmtString = JsonUtils.getString(discountJson, "expirationGmt")
        this.expirationGmt = TimeUtils.parseGmt(gmtString)
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        Clock.get().checkThread()
        // When no expiry is set, the discount is not written at all.
        if (TimeUtils.isUnset(this.expirationGmt)) return
        val discountJsonMap = JsonUtils.putNewObject(parent, "localDiscount")

        JsonUtils.putString(
            map = discountJsonMap,
            key = "id",
            s = this.yearDiscountId,
        )

        JsonUtils.putString(
            map = discountJsonMap,
            key = "expirationGmt",
            s = TimeUtils.formatGmt(this.expirationGmt),
        )
    }

    companion object {
        fun isDiscountKnown(discountId: String?): Boolean {
            return findDiscountPercent(discountId) != 0
        }

        fun findDiscountPercent(discountId: String?): Int {
            // "yearly_40_off" is the only known id; every other id, including null, maps to 0.
            if (discountId == "yearly_40_off") return 40
            return 0
        }
    }
}

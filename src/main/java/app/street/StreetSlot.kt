/*
 * Plain holder for a slot's index, start and end positions, stops and street.
 */
package app.street

class StreetSlot(private val  index:Int, private var start: Float, end: Float = Float.NaN)  {
    /**
     * setStreet must be called before getStreet, or the lateinit access throws.
     */
    private lateinit var street: Street
    /**
     * A NaN end turns the slot into a single point at start.
     */
    private var end = if (end.isNaN()) start else end
    @JvmField
    var stops: List<Any>? = null

    fun getIndex(): Int {
        return index
    }
    fun getStreet(): Street {
        return street
    }
    fun getStart(): Float {
        return start
    }
    fun getEnd(): Float {
        return end
    }
    fun setStreet(street: Street) {
        this.street = street
    }
    fun setStart(start: Float) {
        this.start = start
    }
    fun setEnd(end: Float) {
        this.end = end
    }
}

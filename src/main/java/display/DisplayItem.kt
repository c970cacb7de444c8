/*
 * Mutable record of a display item's name, type and DisplayData.
 */
package display

class DisplayItem {
    lateinit var name: String
    lateinit var type: String
    lateinit var displayData: DisplayData
}

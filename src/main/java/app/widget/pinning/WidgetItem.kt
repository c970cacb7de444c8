/*
 * Holds one pickable widget: its preview drawable and layout, label, provider class and
 * configuration class.
 */
package app.widget.pinning

class WidgetItem(
    var iconRes: Int,
    var label: String,
    var providerClass: Class<*>,
    var activityClass: Class<*>,
    val layoutRes: Int
) {
    override fun toString(): String = super.toString() + ": p=" + providerClass
}

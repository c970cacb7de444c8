/*
 * List entry of error type carrying a message and button label.
 */
package app.stations

class ErrorItem(val buttonText: String, errorText: String) : ProviderItem(ItemType.TYPE_ERROR, description = errorText) {
}

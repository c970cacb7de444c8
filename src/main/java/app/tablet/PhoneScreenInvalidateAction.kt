/*
 * Function object that invalidates the given phone screen when invoked.
 */
package app.tablet

internal class PhoneScreenInvalidateAction(private val phoneScreen: PhoneScreen) : () -> Unit {

    override fun invoke() {
        phoneScreen.invalidate()
    }
}

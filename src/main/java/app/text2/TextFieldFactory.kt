/*
 * Builds TextField instances as TextFieldImpl, with or without an explicit FontManager; each
 * createTextField function only forwards to the matching create overload.
 */
package app.text2

import app.android.text.TextFieldImpl

object TextFieldFactory {

    fun create(fontManager: FontManager, fontStyle: FontStyle): TextField {
        return TextFieldImpl(fontManager, fontStyle)
    }

    fun create(fontStyle: FontStyle): TextField {
        return TextFieldImpl(fontStyle)
    }

    fun createTextField(fontManager: FontManager, fontStyle: FontStyle): TextField = create(fontManager, fontStyle)

    fun createTextField(fontStyle: FontStyle): TextField = create(fontStyle)


}

package app.dialog

/** How a screen's button looks: shown or not, and its label. */
class ButtonState(val visible: Boolean, val text: String)

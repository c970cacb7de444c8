package uievents

/**
 * Tells the location screen to explain that the current location can't be used; [restricted] is
 * true when the location permission was refused and can't be asked for again.
 */
class UseLocationMessage(val restricted: Boolean)

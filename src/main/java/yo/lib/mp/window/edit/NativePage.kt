package yo.lib.mp.window.edit

/**
 * A wizard page whose work is done by the native (Android) UI rather than on the GL screen:
 * doStart opens the native screen, and its callbacks call done() or finish(e).
 */
abstract class NativePage : Page()

package guide

import app.main.YoWindow

/**
 * The window's gate to the landscape feature: guides reach the window that opens landscapes
 * through it.
 */
class Gate(val win: YoWindow)

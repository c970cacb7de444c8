package app.pritavan

import uistate.DialogRequest

/**
 * The menu of ways to add a landscape (camera, photos, browse), as a dialog whose items are the
 * buttons on offer.
 */
class AddButtonsState(@JvmField val dialogState: DialogRequest)

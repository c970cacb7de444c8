/*
 * A ConfirmDialog that also carries the id of one landscape.
 */
package app.pritavan

import dialog.ConfirmDialog

class LandscapeItemRequest(confirmed: Boolean, val landscapeId: String): ConfirmDialog(confirmed) {

}

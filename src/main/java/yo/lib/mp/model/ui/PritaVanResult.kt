package yo.lib.mp.model.ui

/**
 * resultCode defaults to 0, which matches none of the RESULT_ constants below.
 */
class PritaVanResult (var resultCode: Int = 0) {

	@JvmField
	var selectedLandscapeId: String? = null
	@JvmField
	var landscapeId: String? = null
	@JvmField
	var landscapeName: String? = null
	@JvmField
	var isLandscapeModified: Boolean = false
	@JvmField
	var isLandscapeUnlocked: Boolean = false
	@JvmField
	var isLandscapeCreated: Boolean = false
	@JvmField
	var isInvalidated: Boolean = false

	@JvmField
	var surpriseId: String? = null
	@JvmField
	var geoLandscapeBinding: String? = null

	@JvmField
	var isGalleryAndCameraButtonsDiscovery: Boolean = false


	companion object {

		/**
		 * Values run 10 to 19; new codes must not collide with them.
		 */
		const val RESULT_CODE_OK = 10

		// user left landscape organizer. No landscape change events
		const val RESULT_CODE_CANCEL = 11

		// user deleted selected landscape
		const val RESULT_CODE_DELETED = 12

		// user edited selected landscape
		const val RESULT_CODE_EDITED = 13

		// user switched to a new landscape after clicking the surprise button
		const val RESULT_CODE_SURPRISE = 14
		/**
		 * Codes 15 to 22 ask the caller to open the matching create or edit screen.
		 */
		const val RESULT_CREATE_LANDSCAPE_CAMERA = 15
		const val RESULT_CREATE_LANDSCAPE_GALLERY = 16
		const val RESULT_EDIT_HORIZON_LEVEL = 17
		const val RESULT_EDIT_PAN = 18
		const val RESULT_EDIT_SKY = 19
	}
}

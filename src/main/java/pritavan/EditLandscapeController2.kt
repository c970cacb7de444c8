/*
 * Turns organizer actions (edit, properties, camera or gallery photo) into NavigationRequest
 * events on navigationEvent. Results coming back from the editor reload landscape info and are
 * passed on through saveEvent or landscapeEditResultEvent. setOrganizerParams must come first,
 * because organizerParams is lateinit and read by the photo paths. Two ids are kept:
 * editLandscapeId comes from the params, while editedLandscapeId is set on every editor open and
 * saved across instance state together with isDiscoveryFlag. The discovery flag is sent with the
 * next photo opened and then cleared.
 */
package pritavan

import app.valdero.EditStep
import app.valdero.ValdeRoResult
import app.storage.LandscapeStorage2
import app.storage.Permission
import app.storage.PermissionCallback
import app.storage.PermissionPolicy
import app.telemetry.Analytics
import app.pritavan.LandscapeEditorResult
import app.pritavan.LandscapeItem
import requests.NavigationRequest
import uistate.PermissionRequest
import params.LandscapeOrganizerParams as Avenue
import app.util2.ArgsBundle
import landscape.loader.loadInfo
import app.core.DebugFlags
import app.core.Log2
import i18n.Strings
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventDispatcher2
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.GeneralOptions

class EditLandscapeController2 {
    /**
     * Landscape most recently sent to the editor; it is saved in instance state and used in
     * onEditLandscapeResult to map a returned id back.
     */
    private var editedLandscapeId: String? = null
    /**
     * Starts from params.isDiscovery or restored state, and becomes false after a camera or
     * gallery photo goes to openValdeRo, so only the first such photo carries true.
     */
    var isDiscoveryFlag = false
        private set
    /**
     * Reading this before setOrganizerParams throws UninitializedPropertyAccessException.
     */
    private lateinit var organizerParams: Avenue
    /**
     * Dispatched only after the permission callback confirms storage is granted, right after the
     * storage open request.
     */
    var permissionGrantedEvent = EventDispatcher2()
    /**
     * Taken from the organizer params; unlike editedLandscapeId it is not kept in instance state.
     */
    private var editLandscapeId: String? = null
    var navigationEvent = EventDispatcher()
    val saveEventUnused = EventDispatcher()
    val closeEvent = EventDispatcher()
    val saveEvent = EventDispatcher()
    var landscapeEditResultEvent = EventDispatcher()

    fun isDiscoveryEnabled(): Boolean = isDiscoveryFlag

    /** Permission requests, messages and restore requests for the organizer's screen to carry out. */
    val permissionRequestEvent = EventDispatcher()
    val toastEvent = EventDispatcher()
    val onRestoreRequest = EventDispatcher2()

    fun permissionRequestSignal() = permissionRequestEvent

    fun toastSignal() = toastEvent

    /**
     * Reads LandscapeStorage2.policy on every access instead of caching it.
     */
    val permissionChecker: PermissionPolicy
        get() {
            return LandscapeStorage2.policy
        }

    private fun requestStorageOpen() {
        navigationEvent.dispatch(NavigationRequest().apply { type = 2 })
    }

    /**
     * Does nothing when the params carried no landscapeId.
     */
    private fun openEditorForEdited() {
        editLandscapeId?.let {
            openEraserActivity(it, EditStep.SKY_EDITOR)
        }
    }

    /**
     * Stores the id as editedLandscapeId before navigating so a later result can be matched; the
     * step id travels under "EXTRA_SCREEN".
     */
    private fun openEraserActivity(landscapeId: String, step: EditStep) {
        Log2.info("PritaVan.EditLandscapeController", "openEraserActivity: ${step.getId()}, landscape=$landscapeId")
        editedLandscapeId = landscapeId
        navigationEvent.dispatch(NavigationRequest().apply {
            type = 4
            data = landscapeId
            args = ArgsBundle().apply {
                putString("EXTRA_SCREEN", step.getId())
            }
        })
    }

    fun createStoragePermissionRequest(): PermissionRequest {
        val request = PermissionRequest(arrayOf(Permission.STORAGE)).apply {
            callback = object : PermissionCallback() {
                // An empty result array is ignored, and the grant is checked again through the
                // policy rather than by reading grantResults.
                override fun onResult(grantResults: IntArray) {
                    if (grantResults.isEmpty()) return
                    if (!permissionChecker.isGranted(Permission.STORAGE)) return
                    requestStorageOpen()
                    permissionGrantedEvent.dispatch()
                }
            }
            showExplanation = true
            requestCode = 1
            message = Strings.translate("A permission required to open files")
        }
        return request
    }

    /**
     * permissionRequestEvent, toastEvent and onRestoreRequest are not cleared here.
     */
    fun dispose() {
        landscapeEditResultEvent.removeAll()
        navigationEvent.removeAll()
        saveEvent.removeAll()
        saveEventUnused.removeAll()
        closeEvent.removeAll()
        permissionGrantedEvent.removeAll()
    }

    fun openLandscapeForEdit(landscapeItem: LandscapeItem) {
        openEraserActivity(landscapeItem.landscapeId, EditStep.OUTLINE)
    }

    /**
     * Discovery analytics follow organizerParams.isDiscovery, not isDiscoveryFlag; camera photos
     * are opened with removeSource set to true.
     */
    fun onCameraPhotoTaken(photoFileUri: String) {
        if (organizerParams.isDiscovery) {
            Analytics.instance.logEvent("lo_discovery_camera_result", null)
        }
        openValdeRo(photoFileUri, true, true)
        isDiscoveryFlag = false
    }

    /**
     * Returns early unless the landscape was updated. For example, if the result id "B" is unknown
     * and editLandscapeId is "A", A's info is loaded and saveEvent carries "B". An unknown id with
     * no editLandscapeId, or equal to it, throws in debug builds and is logged otherwise.
     */
    fun onCreateLandscapeResult(eraserResult: ValdeRoResult) {
        Log2.info("PritaVan.EditLandscapeController", "onCreateLandscapeResult: $eraserResult")

        if (!eraserResult.landscapeUpdated) return

        GeneralOptions.wasPhotoLandscapeMade = true
        Analytics.instance.setUserProperty("photo_landscape_made", "true")

        val landscapeId = checkNotNull(eraserResult.landscapeId)

        // An unknown id that differs from the edited landscape refers back to the edited landscape
        var landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId)
        var hasDifferentLandscapeId = landscapeInfo == null && editLandscapeId != null && editLandscapeId != landscapeId
        if (hasDifferentLandscapeId || landscapeInfo != null) {
            if (hasDifferentLandscapeId) {
                landscapeInfo = LandscapeInfoCollection.getOrNull(checkNotNull(editLandscapeId))
            }
            landscapeInfo?.let {
                loadInfo(it)
            }
            // The result keeps the id returned by the editor, even when the edited landscape's
            // info was the one loaded.
            val result = LandscapeEditorResult(true, landscapeId, null)
            saveEvent.dispatch(result)
        } else {
            val message = "editedLandscapeId=$landscapeId"
            if (DebugFlags.isDebug) {
                throw RuntimeException("landscapeInfo null: $message")
            } else {
                Log2.error("landscapeInfo null", message)
            }
        }
    }

    fun retryEdit() {
        openEditorForEdited()
    }

    /**
     * Both branches open SKY_EDITOR; the first one goes through the stored editLandscapeId.
     */
    fun onEditViewItem(viewItem: LandscapeItem) {
        val landscapeId = viewItem.landscapeId
        if (editLandscapeId != null && landscapeId == editLandscapeId) {
            openEditorForEdited()
        } else {
            openEraserActivity(landscapeId, EditStep.SKY_EDITOR)
        }
    }

    fun openProperties(landscapeViewItem: LandscapeItem) {
        openEraserActivity(landscapeViewItem.landscapeId, EditStep.PROPERTIES)
    }

    /**
     * editLandscapeId is not restored here; it comes only from setOrganizerParams.
     */
    fun onRestoreInstanceState(savedInstanceState: ArgsBundle) {
        Log2.info("PritaVan.EditLandscapeController", "onRestoreInstanceState")
        editedLandscapeId = savedInstanceState.getString(EXTRA_EDITED_LANDSCAPE_ID)
        isDiscoveryFlag = savedInstanceState.getBoolean(EXTRA_GALLERY_AND_CAMERA_BUTTONS_DISCOVERY, false)
    }

    fun onSaveInstanceState(outState: ArgsBundle) {
        Log2.info("PritaVan.EditLandscapeController", "onSaveInstanceState")
        editedLandscapeId?.let {
            outState.putString(EXTRA_EDITED_LANDSCAPE_ID, it)
        }
        outState.putBoolean(EXTRA_GALLERY_AND_CAMERA_BUTTONS_DISCOVERY, isDiscoveryFlag)
    }

    /**
     * The discovery argument reflects isDiscoveryFlag at call time, before the photo callers clear
     * it.
     */
    fun openValdeRo(uri: String, removeSource: Boolean, isCameraPhoto: Boolean) {
        Log2.info("PritaVan.EditLandscapeController", "open sky eraser uri=$uri")
        if (organizerParams.isDiscovery) {
            Analytics.instance.logEvent("lo_discovery_open_photo_in_se", null)
        }

        navigationEvent.dispatch(NavigationRequest().apply {
            type = 3
            args = ArgsBundle().apply {
                putBoolean("param_remove_source", removeSource)
                // The "discovery" flag carries the controller's current discovery state.
                putBoolean("discovery", isDiscoveryFlag)
                putBoolean(EXTRA_IS_CAMERA_PHOTO, isCameraPhoto)
            }
            data = uri
        })
    }

    fun setOrganizerParams(params: Avenue) {
        organizerParams = params
        isDiscoveryFlag = params.isDiscovery
        editLandscapeId = params.landscapeId
    }

    fun onGalleryPhotoSelected(uri: String) {
        if (organizerParams.isDiscovery) {
            Analytics.instance.logEvent("lo_discovery_photo_selected", null)
        }
        openValdeRo(uri, false, false)
        isDiscoveryFlag = false
    }

    /**
     * The dispatched result is built before the landscapeUpdated check and before any remap: its
     * flag tells whether the returned id equals editLandscapeId, and its id is the raw returned
     * one. A null id or a not-updated result dispatches nothing. For example, with
     * editedLandscapeId "A" and result "B", A's info is reloaded and the event carries "B".
     */
    fun onEditLandscapeResult(eraserResult: ValdeRoResult) {
        Log2.info("PritaVan.EditLandscapeController", "onEditLandscapeResult: $eraserResult")
        var landscapeId = eraserResult.landscapeId ?: return
        val landscapeEditorResult = LandscapeEditorResult(editLandscapeId == landscapeId, eraserResult.landscapeId)
        if (!eraserResult.landscapeUpdated) return

        val editedLandscapeId = editedLandscapeId
        if (editedLandscapeId != null) {
            if (landscapeId != editedLandscapeId) {
                Log2.info("PritaVan.EditLandscapeController", "onEditLandscapeResult: renamed to $landscapeId")
                landscapeId = editedLandscapeId
            }
            val landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId)
            landscapeInfo?.let {
                loadInfo(it)
            }
        }
        landscapeEditResultEvent.dispatch(landscapeEditorResult)
    }

    companion object {
        private const val EXTRA_EDITED_LANDSCAPE_ID = "extra_edited_landscape_id"
        private const val EXTRA_IS_CAMERA_PHOTO = "extra_is_camera_photo"
        private const val EXTRA_GALLERY_AND_CAMERA_BUTTONS_DISCOVERY = "extra_gallery_and_camera_buttons_discovery"
    }
}

/*
 * Keeps the landscape being authored and runs the tasks that load, name and save it, reporting
 * results through the callback fields and the two observable values. saveLandscape builds a root
 * CompositeTask: a landscape with a source but no sourcePhoto first gets a free name from
 * FindAvailableLandscapeName, whose finish listener appends a SaveLandscapeTask to that same root;
 * any other landscape is saved by buildSaveTask. isSaving and isLoadingLandscape report whether
 * saveTask and loadTask are set, and each is cleared in its task's finish listener. onCleared
 * recycles the bitmaps unless a save runs or saveState marked a masked landscape as mirrored.
 */
package app.author

import android.graphics.Bitmap
import android.os.Bundle
import androidx.lifecycle.ViewModel
import app.photo.load.PhotoAndMaskLoadTask
import app.valdero.EditStep
import app.storage.LandscapeStorage2
import model.ErrorMessage
import java.io.ByteArrayOutputStream
import app.core.Log2 as Log
import photo.PhotoData
import i18n.Strings
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.file.FsFile
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.ResultTask
import rs.lib.mp.task.Task2 as Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeViewManifest
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.storage.UrlContent
import yo.lib.mp.model.storage.YoStorage
import app.bitmap.backup.SaveLandscapeTask

class AuthorLandscapeViewModel : ViewModel() {
    /**
     * The photo being edited; loading and saving act on it, and navigateToEdit and revertToSource
     * may replace it with another instance.
     */
    var landscape: PhotoData? = null
    private var loadTask: PhotoAndMaskLoadTask? = null
    private var backupLandscape: PhotoData? = null
    private var saveTask: CompositeTask? = null
    /**
     * Passed to createStorage and as the first argument of SaveLandscapeTask; the shown code only
     * ever sets it to 0.
     */
    private var pendingSaveCount = 0

    /**
     * Arguments given through setParams; only "param_remove_source" is read, to decide whether the
     * named save overwrites.
     */
    private var params = Bundle()
    var onNavigate: ((EditStep) -> Unit)? = null
    var onBack: (() -> Unit)? = null
    var onSkip: (() -> Unit)? = null
    var onError: ((ErrorMessage) -> Unit)? = null
    var onSaved: ((Boolean) -> Unit)? = null
    var onDismiss: (() -> Unit)? = null
    /**
     * Set by openScreen to the step to show next; starts as null.
     */
    var screenSignal = ObservableValue<EditStep?>(null)
    val savingSignal = ObservableValue(false)
    var onLandscapeLoaded: ((PhotoData?) -> Unit)? = null


    override fun onCleared() {
        screenSignal.dispose()
        onBack = null
        onSkip = null
        onError = null
        onDismiss = null
        onSaved = null
        savingSignal.dispose()
        landscape?.let { photo ->
            if (!isSaving && (photo.mask == null || !photo.mirrored)) {
                photo.recycleAll()
            }
        }
        backupLandscape?.recycleAll()
        onLandscapeLoaded = null
    }

    fun onResume() {}

    fun skip() {
        onSkip?.invoke()
    }

    fun dismiss() {
        onBack?.invoke()
    }

    fun setParams(params: Bundle) {
        this.params = params
    }

    val isSaving: Boolean
        get() = saveTask != null

    val isLoadingLandscape: Boolean
        get() = loadTask != null

    companion object Factory {
        /**
         * Wraps sourceLandscape in a new PhotoData under the id "#temp" with a picture-type
         * manifest that carries over only the source's name; throws IllegalStateException when the
         * source has no landscapeInfo.
         */
        fun createTempLandscape(sourceLandscape: PhotoData): PhotoData {
            val info = LandscapeInfo("#temp")
            val manifest = LandscapeManifest()
            manifest.type = "picture"
            manifest.name = checkNotNull(sourceLandscape.landscapeInfo).manifest.name
            info.setManifest(manifest)
            return PhotoData(info, sourceLandscape)
        }
    }

    /**
     * Runs when the name search finishes; a null result adds nothing, since that task then
     * finishes with an error. The found name is written into a copy of the manifest before the
     * SaveLandscapeTask is built.
     */
    private val findNameListener = { event: Event ->
        val task = (event as TaskEvent).task as FindAvailableLandscapeName
        Log.info("AuthorLandscape.EraserViewModel", "onFindLandscapeNameFinish: name=${task.result}")
        val name = task.result
        if (name != null) {
            val number = task.foundNumber
            // saveLandscape assigns the root task to saveTask before starting it, so it is present
            // here; the local saveTask below shadows the field, which is why the append uses
            // this.saveTask.
            checkNotNull(saveTask)
            val landscape = landscape ?: throw IllegalStateException("Required value was null.")
            val info = landscape.landscapeInfo ?: throw IllegalStateException("Required value was null.")
            var manifest = info.manifest.copy()
            manifest.name = name
            info.setManifest(manifest)
            val saveTask = SaveLandscapeTask(pendingSaveCount, landscape, name)
            saveTask.setOverwrite(params.getBoolean("param_remove_source", false))
            saveTask.onFinishSignal.add<Any?> {
                if (saveTask.isSuccess()) {
                    // The counter moves only after a successful save, so a failed save leaves it
                    // and the next search tries the same name again. Example: p6 found and saved,
                    // counter becomes 6 and the next search starts at p7.
                    GeneralSettings.savedAuthorLandscapeCounter = number
                }
            }
            // Appended as a successive child of the running root, so the save runs after the name
            // search.
            this.saveTask?.add(saveTask, false, "successive")
        }
    }

    /**
     * Returns false only when SAF is in use and its directory is unreachable; in every other case
     * it returns true.
     */
    private fun ensureStorageAvailable(): Boolean {
        // forget the storage folder when its directory can't be reached
        if (LandscapeStorage2.isSafAvailable()) {
            val storage = YoStorage.landscapeStorage
            if (!storage.isStorageDirAvailable()) {
                storage.forgetCurrentStorageFolder()
                return false
            }
        }
        return true
    }

    private fun createCompressTask(): ResultTask<ByteArray> {
        return object: ResultTask<ByteArray>() {
            override var result: ByteArray? = null
            override fun doRun() {
                // Without a landscape or mask the task ends with a null result and no error, so
                // buildSaveTask then writes no mask file.
                val photo = landscape ?: return
                val mask = photo.mask ?: return
                val baos = ByteArrayOutputStream()
                // PNG is lossless, so the quality value 100 does not change the bytes.
                val result = mask.compress(Bitmap.CompressFormat.PNG, 100, baos)
                if (!result) {
                    errorFinish(RsError("error", "Compressing failed"))
                    return
                }
                baos.flush()
                this.result = baos.toByteArray()
            }
        }
    }

    private fun openScreen(screen: EditStep) {
        // Only ROTATE has a next screen here, the sky editor; every other step throws.
        when (screen) {
            EditStep.ROTATE -> {
                screenSignal.value = EditStep.SKY_EDITOR
            }
            else -> {
                throw IllegalArgumentException("No next screen for $screen")
            }
        }
    }

    fun onForwardClick(screen: EditStep) {
        Log.info("AuthorLandscape.EraserViewModel", "onForwardClick: $screen")
        openScreen(screen)
    }


    fun goBack() {
        onBack?.invoke()
    }

    fun loadLandscape(maskMode: Int, allowEmptyMask: Boolean) {
        // Only one load may run at a time, and a landscape must be set before loading.
        check(loadTask == null) { "Task already running" }
        val landscape = landscape ?: throw IllegalStateException("Required value was null.")
        val task = PhotoAndMaskLoadTask(landscape, maskMode, allowEmptyMask)
        loadTask = task
        task.onFinishSignal.add<Any?> {
            val landscapeId = task.result?.landscapeId
            Log.info("AuthorLandscape.EraserViewModel", "landscape loaded: $landscapeId, ${task.result}")
            // loadTask is cleared after the callback, so isLoadingLandscape still reads true while
            // onLandscapeLoaded runs; the callback receives null when the task produced no result.
            onLandscapeLoaded?.invoke(task.result)
            loadTask = null
        }
        task.start()
    }

    /** Builds the task that saves an existing landscape. */
    private fun buildSaveTask(): Task {
        val landscape = landscape ?: throw IllegalStateException("Required value was null.")
        // The source photo's id takes precedence over the landscape's own id; if neither exists an
        // IllegalStateException is thrown.
        val id: String? = landscape.sourcePhoto?.landscapeId
        if (id != null) {
            Log.info("AuthorLandscape.EraserViewModel", "saveExistingLandscape: sourceLandscapeId=$id")
        }
        val landscapeId = id ?: landscape.landscapeInfo?.id ?: throw IllegalStateException("Required value was null.")
        val isArchive =
            if (landscapeId.startsWith("file://")) !FsFile(landscapeId).isDirectory()
            else (landscapeId.startsWith("content://") && !UrlContent.isDirectory(landscapeId))
        Log.info("AuthorLandscape.EraserViewModel", "saving landscape isArchive=$isArchive ")
        if (isArchive) {
            return SaveLandscapeTask(0, landscape, null)
        } else {
            // For a directory landscape the manifest and the mask are written as separate files,
            // the manifest added first.
            val task = CompositeTask()
            val info = landscape.landscapeInfo ?: throw IllegalStateException("Required value was null.")
            task.add(YoModel.landscapeDiskRepository.saveFile(landscapeId, "landscape.ywlj", info.manifest.serializeToString()))
            val task2 = createCompressTask()
            // The mask save is appended only after compression finishes with bytes, as a
            // successive child of the same composite, so it runs after the compress task; failed
            // compression writes no mask.
            task2.onFinishSignal.add<Any?> {
                Log.info("AuthorLandscape", "compressing mask success=${task2.isSuccess()}")
                val bytes = task2.result
                if (task2.isSuccess() && bytes != null) {
                    val maskTask = YoModel.landscapeDiskRepository.saveFile(landscapeId, bytes, "mask.png", "image/png")
                    maskTask.onStartSignal.add<Any?> {
                        Log.info("AuthorLandscape", "save mask task started")
                    }
                    task.add(maskTask, false, "successive")
                }
            }
            task.add(task2, false, "successive")
            return task
        }
    }

    fun saveLandscape() {
        Log.info("AuthorLandscape.EraserViewModel", "saveLandscape")
        // Starting a second save while one runs throws.
        check(saveTask == null) { "Save task already running" }
        pendingSaveCount = 0
        // Called for its side effect of forgetting an unreachable SAF folder before createStorage
        // picks a storage.
        ensureStorageAvailable()
        val source = landscape ?: throw IllegalStateException("Required value was null.")
        // A landscape that has a source but no sourcePhoto gets a new name; otherwise
        // buildSaveTask saves it under its existing id.
        val isAssignName = source.hasSource() && source.sourcePhoto == null

        savingSignal.value = true
        val root = CompositeTask()
        if (isAssignName) {
            val storage = FindAvailableLandscapeName.Factory.createStorage(pendingSaveCount)
            val nameTask = FindAvailableLandscapeName(storage)
            nameTask.onFinishSignal.add(findNameListener)
            root.add(nameTask, false, "successive")
        } else {
            val saveTask = buildSaveTask()
            root.add(saveTask)
        }
        // Set before start so findNameListener finds the root it appends the save to, and so
        // isSaving is true for the whole run.
        saveTask = root
        root.onFinishSignal.add<Any?> {
            val task = root
            Log.info("AuthorLandscape.EraserViewModel", "saveLandscape: success=${task.isSuccess()}")
            saveTask = null
            pendingSaveCount = 0
            savingSignal.value = false
            // On failure a translated error is shown and the screen is left through onBack;
            // onSaved is only called on success, so its argument is always true.
            if (!task.isSuccess()) {
                onError?.invoke(ErrorMessage(Strings.translate("Error"), true))
                onBack?.invoke()
            } else {
                onSaved?.invoke(task.isSuccess())
            }
        }
        root.start()
    }

    fun handleBack(): Boolean {
        // Always reports the back press as handled.
        onBack?.invoke()
        return true
    }
    fun navigateToEdit() {
        Log.info("AuthorLandscape.EraserViewModel", "onNavigateToEdit")
        val source = landscape ?: return
        val sourceInfo = source.landscapeInfo ?: throw IllegalStateException("Required value was null.")
        val masked = sourceInfo.getDefaultView().manifest.wasSkyAutoMasked
        val sourceManifest = sourceInfo.manifest
        // An auto-masked sky is dropped: the mask bitmap is recycled and editing continues on a
        // temporary landscape that takes over the photo, mask bytes, sampling, orientation and
        // scale.
        if (masked) {
            source.recycleMask()
            val photo = createTempLandscape(source)!!
            photo.photo = source.photo
            photo.maskBytes = source.maskBytes
            photo.sampleSize = source.sampleSize
            photo.orientation = source.orientation
            photo.scale = source.scale
            landscape = photo
            val info = photo.landscapeInfo ?: throw IllegalStateException("Required value was null.")
            val manifest = info.manifest.copy()
            manifest.clearViews()
            // Each source view is rebuilt with wantSky set and its horizon level kept; its other
            // view settings are not carried over.
            for (view in sourceManifest.views) {
                val adjusted = LandscapeViewManifest(manifest!!)
                adjusted.wantSky = true
                adjusted.setHorizonLevel(view.getHorizonLevel())
                manifest.addView(adjusted)
            }
            // Orientation info is copied for orientations 1 and 2 when the source has it; a
            // missing one is skipped.
            val orientations = listOf(1, 2)
            for (orientation in orientations) {
                val orientationInfo = sourceInfo.manifest.getOrientationInfo(orientation) ?: continue
                manifest.setOrientationInfo(orientation, orientationInfo)
            }
            info.setManifest(manifest)
        }

        // Navigation happens whether or not the landscape was replaced.
        onNavigate?.invoke(EditStep.SKY_EDITOR)
    }

    fun revertToSource() {
        // Does nothing without a landscape or without a sourcePhoto; otherwise the current
        // landscape's bitmaps are recycled and its source takes its place.
        val source = landscape ?: return
        val sourceLandscape = source.sourcePhoto ?: return
        source.recycleAll()
        landscape = sourceLandscape
    }

    fun saveState(outState: Bundle, requiresBackup: Boolean) {
        Log.info("AuthorLandscape.EraserViewModel", "onSaveInstanceState: requiresBackup=$requiresBackup")
        if (requiresBackup) {
            // set this flag to prevent recycling mask in onCleared
            landscape?.mirrored = true
        }
        // The landscape is stored either way, together with whether a save is running;
        // requiresBackup only adds the mirrored flag.
        outState.putParcelable("extra_photo_data", landscape)
        outState.putBoolean("extra_is_saving", isSaving)
    }

    fun observeSaveTask() {
        // Without a running save nothing happens; otherwise the landscape's bitmaps are recycled
        // and saveTask is cleared once that save finishes.
        val task = saveTask ?: return
        task.onFinishSignal.add<Any?> {
            landscape?.recycleAll()
            saveTask = null
        }
    }
}

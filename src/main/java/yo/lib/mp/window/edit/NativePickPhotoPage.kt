/*
 * Opens the platform picker for camera or gallery, then turns the picked JPEG into a new landscape
 * on disk. doStart clears the mask, shows the wait screen, creating a NoOpTask when none is
 * registered, and launches the picker. onImagePicked reserves a new landscape id and, once it
 * arrives, adds the host's pending disk save to a composite task. The page calls done only when
 * that composite task ends uncancelled while the page is still running.
 */
package yo.lib.mp.window.edit

import promo.PromoAction
import app.core.Log2
import i18n.Strings
import image.ImageData
import host.AppHost
import photo.PhotoPickConfig
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.NoOpTask
import rs.lib.mp.task.TaskWatcher
import app.telemetry.CrashReporting
import yo.lib.mp.model.YoModel

class NativePickPhotoPage(val source: PhotoPickConfig.Source) : NativePage() {


    override fun doStart() {
        host.maskPng = null
        // Wait-screen setup runs on the GL thread, with stuck detection switched off.
        glThreadController.post {
            val controller = host.win.glView.waitScreenController
            controller.setStuckDetection(false)
            controller.getWaitScreen().setMessage(controller.getWaitScreen().defaultMessage)
        }

        var task = host.waitScreenManualTask
        if (task == null) {
            task = NoOpTask()
            host.waitScreenManualTask = task
            glThreadController.post {
                val controller = host.win.glView.waitScreenController
                Log2.info("NativePickPhotoPage.doStart(), before toCheckStuck=false")
                controller.showForTask(task, true)
            }
        }

        pickImage()
    }

    override fun doFinish() {
    }

    private fun onImagePicked(jpgPhoto: ImageData?) {
        host.photoJpg = jpgPhoto
        val jpg = jpgPhoto?.bytes
        Log2.info("photoJpg=$jpg")
        // With no bytes the host still keeps the picked value, and the page goes back instead of
        // saving.
        if (jpg == null) {
            host.onBackAction()
            return
        }
        val saveTask = CompositeTask().apply {
            name = "NativePickPhotoPage, create files"
        }
        // The disk save is added from inside this task's finish handler, so saveTask gains its
        // second child only after an id exists.
        val landscapeIdTask = YoModel.landscapeDiskRepository.acquireNewId().apply {
            onFinishSignal.subscribe { _: Any? ->
                val id = this.id
                if (id === null) {
                    CrashReporting.reportException(IllegalStateException("acquireNewId() failed"))
                    // Cancelling makes saveTask's finish handler return early; dismissing the
                    // dialog reopens the picker.
                    saveTask.cancel()
                    val dialog = host.win.nativeUi.createAlertDialog()
                    dialog.setTitle(Strings.get("Error"))
                    dialog.setMessage("acquireNewId()")
                    dialog.setPositiveButton(PromoAction("OK"))
                    dialog.setOnDismiss {
                        pickImage()
                    }
                    dialog.show()
                    return@subscribe

                }
                host.landscapeId = id
                Log2.info("landscapeIdTask.onFinish(), landscapeId=$id")
                val diskTask = host.requestPendingSaveTask()
                diskTask.includeNomediaFile = true
                diskTask.photoJpg = checkNotNull(host.photoJpg).bytes
                val subTask = TaskWatcher(diskTask)
                subTask.watcher = true
                saveTask.add(subTask)

                host.checkNextDiskOperation()
            }
        }

        saveTask.add(landscapeIdTask)

        saveTask.onFinishSignal.subscribe { _: Any? ->
            Log2.info("NativePickPhotoPage.onFinish saving")
            if (saveTask.isCancelled) {
                return@subscribe
            }
            // Guards against finishing a page that has already stopped running.
            if (isRunning) {
                host.requireLandscapeId()
                done()
            }
        }
        saveTask.start()
    }

    fun pickImage() {
        // Camera maps to the camera source; every other source opens the gallery.
        host.win.nativeUi.pickImageFrom(if (source == PhotoPickConfig.Source.Camera) AppHost.ImageSource.Camera else AppHost.ImageSource.Gallery, ImageData.Format.JPEG) { photo ->
            Log2.infoTagged("AuthorLandscape.Wizard", "received image from $source")
            onImagePicked(photo)
        }
    }

}

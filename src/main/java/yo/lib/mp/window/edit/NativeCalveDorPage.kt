/*
 * Runs the mask-editing step of the landscape editing wizard through a native editor that is given
 * the landscape id, the required photo and any existing mask. The callback picks one of four
 * paths: BACK returns to the host, a null mask or a new mask each queue a pending save, and a mask
 * equal to the stored one ends the page at once. Each save path calls afterSave when its save
 * finishes. afterSave moves the clock to the next day's peak if the sun is low, reopens the
 * landscape, closes the wait screen and ends the page.
 */
package yo.lib.mp.window.edit

import wizard.WizardResult
import image.ImageData
import app.core.Log2
import rs.lib.mp.RsError
import app.time.TimeUtils
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class NativeCalveDorPage : NativePage() {

    /**
     * Takes today's local midnight in the landscape's time zone and adds 24 * 3600 * 1000 =
     * 86,400,000 ms to reach tomorrow's midnight. It searches for the peak from there, then
     * converts the result back to local time for the moment controller.
     */
    private fun goNextDayZenith() {
        val landscapeInfo = this.host.win.getModel().location.requireInfo()
        val timeZone = landscapeInfo.timeZone
        var t = TimeUtils.startOfDay(TimeUtils.localNow(timeZone))
        t += 24 * 3600 * 1000
        var momentModel = landscapeInfo.sunMoonStateComputer.findPeakTime(
            t,
            timeZone,
            landscapeInfo.earthPosition
        )
        val localT = TimeUtils.toLocal(momentModel, timeZone)
        this.host.win.model.momentModel.momentController.setInstantLocalTimeMs(localT)
    }

    override fun doStart() {
        Log2.i("NativeCalveDorPage.doStart()")
        val id = this.host.requireLandscapeId()
        // The editor needs a photo, so a missing photo ends doStart with an exception before any
        // UI is shown.
        val photoJpg = this.host.photoJpg ?: throw IllegalStateException("Required value was null.")
        this.host.win.nativeUi.showLandscapeEdit(id, photoJpg, this.host.maskPng,
            { action, mask -> val maskPng = mask as ImageData?
                Log2.log("AuthorLandscape.Wizard", "calveDor maskByteArray.ok: " + (maskPng != null) + ", action=" + action)
                if (action == WizardResult.Action.BACK) {
                    this.host.onBackAction()
                    return@showLandscapeEdit
                }
                // With no mask, the pending save still runs, with no mask bytes set, and the page
                // moves on after it.
                if (maskPng == null) {
                    val saveThread = this.host.requestPendingSaveTask()
                    saveThread.onFinishSignal.once<Any?> { afterSave() }
                    this.host.checkNextDiskOperation()
                    return@showLandscapeEdit
                }
                // The mask is the same as the one already held, so nothing is saved.
                if (this.host.maskPng == maskPng) {
                    Log2.i("mask matched, call done()")
                    done()
                    return@showLandscapeEdit
                }
                val info = LandscapeInfoCollection.get(id)
                val manifest = info.manifest
                // The flag is set inside modifySealed, then the manifest delta is marked and
                // applied so the change reaches the landscape info.
                manifest.modifySealed {
                    manifest.defaultView.wasSkyAutoMasked = true
                }
                info.requestDelta().setManifest(true)
                info.apply()
                this.host.photoJpg ?: throw IllegalStateException("Required value was null.")

                // The mask is stored on the host before the save is queued, so a later callback
                // with the same mask takes the done() path.
                this.host.maskPng = maskPng
                val saveTask = this.host.requestPendingSaveTask()
                saveTask.setMaskPng(maskPng.bytes)
                saveTask.onFinishSignal.once<Any?> { afterSave() }
                this.host.checkNextDiskOperation()
            })

    }

    override fun doFinish() {

    }

    private fun afterSave() {
        Log2.log("AuthorLandscape.Wizard", "calveDor.onLandscapeSaved")

        // The page may have finished while the save ran, and then nothing more should happen.
        if (!isRunning) return

        // The sun check reads the moment model on the GL thread, which is where that model is
        // used.
        glThreadController.post {
            var sunMoonState = this.host.win.model.momentModel.astro.sunMoonState
            // Sun is too low, move to the next day's zenith
            if (sunMoonState.sunPosition.elevation < 6) {
                goNextDayZenith()
            }
        }

        val info = LandscapeInfoCollection.getOrNull(this.host.requireLandscapeId())
        // Marking a reload as pending lets openLandscape load the newly saved files.
        info?.isReloadPending = true
        host.openLandscape { e: RsError? ->
            if (e != null) {
                finish(e)
                return@openLandscape
            }

            // This is checked again because the page may have finished while the landscape was
            // opening.
            if (!isRunning) return@openLandscape

            host.waitScreenManualTask?.done()
            host.waitScreenManualTask = null

            Log2.i("NativeCalveDorPage.openLandscape(), after toCheckStuck=true")
            done()
        }
    }

}

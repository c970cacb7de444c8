/*
 * Runs the share flow for the main screen. share() checks the main thread and the sharing flag,
 * then offers a dialog with screenshot, square and, for picture landscapes, landscape file
 * options. A screenshot share starts an ExportLocationScreenshotTask that runs a moment-text task,
 * a screenshot-file task and, for remote or native landscapes, a short-link task; onFinishCallback
 * then builds the subject and text and passes the saved image's URI to a chooser through
 * sendImageIntent. Screen capture runs on the main window's thread controller and the file is
 * saved on the main thread. The sharing, cancelled and progressDialog fields are shared by every
 * path: beginSharing sets them, the dialog's cancel sets cancelled, and handleTaskError clears the
 * dialog and sharing when a task ends.
 */
package app.debug

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.widget.Toast
import androidx.core.content.FileProvider
import app.activity.ActivityResultController
import v4.AppContext
import v4.Logger
import app.bitmaps.BitmapUtils
import app.core.DebugFlags
import app.core.Log2
import app.core.SimpleRunnable
import app.flags.AppBuildInfo
import i18n.DateNames
import i18n.Strings
import app.imagesource.ShareIntents
import app.logging.Logs
import app.startup.Host
import app.time.TimeUtils
import app.units.UnitSystems
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.suspendCancellableCoroutine
import rs.lib.mp.RsError
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadControllerRegistry
import yo.lib.mp.model.Store
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.WeatherUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.coroutines.resume

/**
 * The activity getter calls requireActivity on every read, so any path that touches it after the
 * fragment detaches throws instead of returning null.
 */
class ShareController constructor(private val fragment: MainFragment) {
    private val activity: Activity
        get() = fragment.requireActivity()

    /**
     * Holds the current screenshot export so the progress dialog's cancel can stop it. shareText
     * stores its task here too, so on that path a cancel also stops the task.
     */
    private var task: Task2? = null
    /**
     * True from beginSharing until handleTaskError; share() logs and returns while it is set, so a
     * second dialog is not opened during a screenshot export.
     */
    private var sharing = false
    /**
     * Reset by beginSharing and set by the wait dialog's cancel. captureBitmap checks it after
     * rendering and after capturing and returns null, which makes ScreenshotFileTask skip the
     * save.
     */
    private var cancelled = false
    /**
     * Non-null while the wait dialog is showing; showProgress returns early when it is set, so
     * beginSharing and the file path never stack two dialogs.
     */
    private var progressDialog: AlertDialog? = null
    private var destroyed = false
    /**
     * 1 for a normal screenshot, 2 for the square one. captureBitmap writes it into
     * stage.timeOffset for one frame and uses it to choose the capture height.
     */
    private var shareMode = 1

    /**
     * Ends a share whatever the outcome: the dialog is closed and sharing cleared first, and the
     * translated error toast appears only when error is non-null, so null stands for a clean
     * finish or a cancel.
     */
    private fun handleTaskError(error: RsError?) {
        dismissProgress()
        sharing = false
        if (error == null) return
        Toast.makeText(fragment.activity, Strings.translate("Error"), Toast.LENGTH_SHORT)
            .show()
    }

    /**
     * Order matters. A cancelled export only ends the share and returns, and an error is reported
     * and stops here. The short link replaces the store download URL only when that subtask
     * succeeded, so a link failure does not fail the share.
     */
    private val onFinishCallback: Task2.OnFinishCallback = object : Task2.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            // onFinishCallback is assigned only in startScreenshotExport, to an
            // ExportLocationScreenshotTask, so this cast holds.
            val task = event.task as ExportLocationScreenshotTask
            if (task.isCancelled) {
                handleTaskError(null)
                return
            }
            val error = task.error
            handleTaskError(error)
            if (error != null) return
            // Reached only after the composite succeeded, so the moment text and the location info
            // are expected to be set; a null throws rather than sending an empty share.
            val locationInfo = task.momentTask.text
                ?: throw IllegalStateException("Required value was null.".toString())
            val locationName = fragment.mainWindow.model.location.mainInfo
                ?: throw IllegalStateException("Required value was null.".toString())
            val subject = Strings.translate("YoWindow Weather") + ": " + locationName.name
            // The store download URL is the fallback; for example, a native landscape whose
            // short-link request failed still shares, with this URL.
            var url = StoreUtil.getShortDownloadFreeUrl()
            val linkTask = task.shortLinkTask
            if (linkTask != null && linkTask.isSuccess) {
                url = linkTask.url
                    ?: throw IllegalStateException("Required value was null.".toString())
            }
            // The body is the moment text, a newline, then the translated download label and the
            // URL, for example "Today in Oslo (forecast)\n+5°, Cloudy\nDownload … <url>".
            val text = locationInfo + "\n" + Strings.translate("Download YoWindow Weather") + " " + url
            val uri = task.fileTask.uri
                ?: throw IllegalStateException("Required value was null.".toString())
            sendImageIntent(uri, subject, text)
        }
    }

    /**
     * Only clears the field when no dialog is showing, so handleTaskError can call it on every
     * finish.
     */
    private fun dismissProgress() {
        if (progressDialog != null) {
            progressDialog!!.dismiss()
        }
        progressDialog = null
    }

    /**
     * The wait dialog is cancelable, so back or an outside tap lands here. The stored task is
     * cancelled and cancelled is set so a capture in progress drops its bitmap. The landscape-file
     * task is never stored in task, so cancelling its dialog does not reach it.
     */
    private val cancelListener: DialogInterface.OnCancelListener = DialogInterface.OnCancelListener {
        task?.cancel()
        cancelled = true
    }

    /**
     * Must run before a task starts: it clears cancelled left from an earlier share and shows the
     * wait dialog that the finish callback later closes.
     */
    private fun beginSharing() {
        sharing = true
        cancelled = false
        showProgress()
    }

    /**
     * method and displayNames are parallel lists, so the tapped index maps back to an option id.
     * For example, a production build in portrait showing a picture landscape offers square,
     * screenshot, file in that order.
     */
    private fun showShareDialog() {
        val method = mutableListOf("screenshot")
        val displayNames =
            mutableListOf(Strings.translate("Screenshot"))
        val config = fragment.resources.configuration
        val orientation = config.orientation
        // Square is put at index 0 only for production builds in portrait; in landscape
        // orientation or other builds the list starts with Screenshot.
        if (AppBuildInfo.isProduction() && orientation == Configuration.ORIENTATION_PORTRAIT) {
            method.add(0, "square")
            displayNames.add(
                0, Strings.translate("Square")
            )
        }
        val info =
            fragment.mainWindow.glSurfaceStage.rootStage.landscapeContainer.content.landscape.requireInfo().mainInfo
        val type = info.manifest.type
        // Only picture landscapes get a file option, matching sendPictureIntent, which throws for
        // any other manifest type.
        if (type == "picture") {
            method.add("file")
            displayNames.add(
                Strings.translate("Landscape file")
            )
        }
        val id = info.id
            ?: throw IllegalStateException("Required value was null.".toString())
        // Local and content-URL landscapes are sent as a file; any other id gets a text share with
        // a server link, since sendPictureIntent rejects ids that start with http.
        val local = LandscapeInfo.isLocal(id) || LandscapeInfo.isContentUrl(id)
        val builder = AlertDialog.Builder(fragment.activity)
        builder.setTitle(Strings.translate("Share"))
        builder.setItems(
            displayNames.toTypedArray<CharSequence>()
        ) { _: DialogInterface, item: Int ->
            val option = method[item]
            if ("file" == option) {
                if (local) {
                    // This path shows the wait dialog without calling beginSharing, so sharing and
                    // cancelled keep their earlier values.
                    showProgress()
                    val landscapeTask = createFileTask(info)
                    landscapeTask.onFinishSignal.add(object : ObjectEventListener<TaskEvent> {
                        override fun onEvent(value: TaskEvent) {
                            // handleTaskError closes the wait dialog on every finish; the picture
                            // intent goes out only when the task was neither cancelled nor failed.
                            handleTaskError(landscapeTask.error)
                            if (landscapeTask.isCancelled || landscapeTask.error != null) return
                            sendPictureIntent(createShareIntent(activity, info))
                        }
                    })
                    landscapeTask.start()
                } else {
                    shareLandscapeLink(info)
                }
                return@setItems
            }
            if ("square" == option) {
                shareMode = 1
                // Re-checks the condition that added Square, so mode 2 is set only when that
                // option was offered; otherwise the export runs in mode 1.
                if (AppBuildInfo.isProduction() && orientation == Configuration.ORIENTATION_PORTRAIT) {
                    shareMode = 2
                }
                startScreenshotExport()
                return@setItems
            }
            if ("screenshot" == option) {
                shareMode = 1
                startScreenshotExport()
            }
        }
        builder.show()
    }

    /**
     * Wraps an ACTION_SEND carrying the JPEG stream, subject and text in a chooser.
     * fragment.onBeforeNativeWindowOpen2 runs before the launch, and the result listener calls
     * onAfterNativePopupClosed2 only when the result's first argument reports that the window was
     * opened.
     */
    private fun sendImageIntent(uri: Uri, subject: String, text: String) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "image/jpeg"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        shareIntent.putExtra(Intent.EXTRA_TEXT, text)
        // EXTRA_INITIAL_INTENTS receives an empty array from this list, so the chooser shows no
        // extra entries at the top.
        val sendActions: MutableList<Intent> = ArrayList()
        val intent = Intent.createChooser(shareIntent, Strings.translate("Share"))
        intent.putExtra(
            Intent.EXTRA_INITIAL_INTENTS,
            sendActions.toTypedArray<Parcelable>()
        )
        Log2.logInfo("openSharingScreenshotIntent(), before native-window open")
        fragment.onBeforeNativeWindowOpen2()
        val activityResultController =
            fragment.activityResultController
        // The once-listener is registered before the launch so it receives this launch's result,
        // and it is dropped after one call.
        activityResultController.resultEvent.addOnceListener(object : ObjectEventListener<ActivityResultController.ActivityResult> {
            override fun onEvent(value: ActivityResultController.ActivityResult) {
                val wasOpened = value.args[0] as Boolean
                if (!wasOpened) return
                fragment.onAfterNativePopupClosed2()
            }
        })
        activityResultController.startWithDefaultCode(fragment, intent)
    }

    /**
     * Called from ScreenshotFileTask's runnable on the window's thread controller. Returns null
     * when a cancel arrives during rendering or capture, and the caller then skips saving.
     */
    private fun captureBitmap(): Bitmap? {
        val glStage = fragment.mainWindow.glSurfaceStage
        val stage = glStage.rootStage
        val renderer = glStage.androidRenderer
        // renders one frame in the share layout, then restores the normal one
        stage.timeOffset = shareMode
        stage.validate()
        renderer.onDrawFrame(null)
        stage.timeOffset = 0
        if (cancelled) return null
        val pixiStage = glStage.stage
        val stageWidth = pixiStage.width
        val stageHeight = pixiStage.height
        // Mode 2 captures a square from the top-left corner: a 1080×1920 stage gives a 1080×1080
        // bitmap, while mode 1 captures the full 1080×1920.
        val height = if (shareMode == 2) stageWidth else stageHeight
        val screenshot = BitmapUtils.captureScreen(0, 0, stageWidth, height)
        if (cancelled) return null
        // JPEG has no alpha channel; marking the bitmap opaque matches the format it is saved in.
        screenshot.setHasAlpha(false)
        return screenshot
    }

    /**
     * Re-checks what showShareDialog already decided: a non-picture landscape or an id starting
     * with http throws, so this must only follow the local-file branch. The landscape read here is
     * the one on stage at call time.
     */
    private fun sendPictureIntent(intent: Intent) {
        Logs.flushLogs()
        val info =
            fragment.mainWindow.glSurfaceStage.rootStage.landscapeContainer.content.landscape.requireInfo().mainInfo
        val type = info.manifest.type
        if (type != "picture") {
            throw IllegalStateException("Not a picture")
        }
        val landscapeId = info.id
            ?: throw IllegalStateException("Required value was null.".toString())
        if (landscapeId.startsWith("http")) {
            throw IllegalStateException("Do not share remote landscapes as a file anymore")
        }
        val activityResultController =
            fragment.activityResultController
        activityResultController.resultEvent.addOnceListener(object : ObjectEventListener<ActivityResultController.ActivityResult> {
            override fun onEvent(value: ActivityResultController.ActivityResult) {
                val wasOpened = value.args[0] as Boolean
                if (!wasOpened) return
                fragment.onAfterNativePopupClosed2()
            }
        })
        activityResultController.startWithDefaultCode(fragment, intent)
    }

    /**
     * Sends a text share, with plain and HTML bodies, that points to the landscape's file on the
     * server, built from LandscapeServer.getShortId. The subject gains the manifest name when
     * there is one, for example "… | Landscape | Forest".
     */
    private fun shareLandscapeLink(info: LandscapeInfo) {
        Logs.flushLogs()
        var subject = Strings.translate("YoWindow Weather") + " | " + Strings.translate("Landscape")
        val name = info.manifest.name
        if (name != null) {
            subject = "$subject | $name"
        }
        val id = info.id
            ?: throw IllegalStateException("Required value was null.".toString())
        val shortId = LandscapeServer.getShortId(id)
        val fileUrl = LandscapeServer.LANDSCAPE_BASE_URL + "/" + shortId + "/landscape.yla"
        val text = Strings.translate("YoWindow Weather app required to open the landscape.") + "\n" +
            Strings.translate("Download YoWindow Weather") + " https://links.example/download\n" +
            Strings.translate("Landscape file") + " " + fileUrl + "\n        \n"
        val html = """
            ${Strings.translate("YoWindow Weather app required to open the landscape.")}
            <br/><a href="https://links.example/download">${Strings.translate("Download YoWindow Weather")}</a>
            <br/>
            <br/><a href="$fileUrl">${Strings.translate("Landscape file")}</a>
            """.trimIndent()
        val title = Strings.translate("Share")
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.putExtra(Intent.EXTRA_HTML_TEXT, html)
        intent.type = "text/plain text/html"
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
        val activityResultController =
            fragment.activityResultController
        activityResultController.resultEvent.addOnceListener(object : ObjectEventListener<ActivityResultController.ActivityResult> {
            override fun onEvent(value: ActivityResultController.ActivityResult) {
                val wasOpened = value.args[0] as Boolean
                if (!wasOpened) return
                fragment.onAfterNativePopupClosed2()
            }
        })
        val chooser = Intent.createChooser(intent, title)
        activityResultController.startWithDefaultCode(fragment, chooser)
    }

    /**
     * Calling this again while the dialog is up returns at once. The dialog is cancelable and
     * routes cancels to cancelListener, which stops the stored task.
     */
    private fun showProgress() {
        if (progressDialog != null) return
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(Strings.translate("Please wait...")).setCancelable(true).setTitle("YoWindow")
        builder.setOnCancelListener(cancelListener)
        val dialog = builder.create()
        dialog.show()
        progressDialog = dialog
    }

    fun onDestroy() {
        destroyed = true
    }

    /** Shows a message under its title in a dialog over the main screen. */
    fun show(title: String, message: String) {
        AlertDialog.Builder(fragment.requireActivity())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Entry point; assertThread checks that it runs on the main thread. A request during a
     * screenshot share is logged and dropped instead of queued.
     */
    fun share() {
        val host = AppContext.instance
        app.core.Clock.mainThreadInstance().assertThread()
        if (sharing) {
            Logger.warning("Share requested while sharing, skipped")
            return
        }
        showShareDialog()
    }

    /**
     * Resolves the landscape for the selected location, not the one shown on stage, and throws if
     * LandscapeInfoCollection lacks it. The task is stored so the wait dialog's cancel can stop
     * it.
     */
    fun startScreenshotExport() {
        beginSharing()
        val manager = YoModel.locationManager
        val locationId = manager.selectedId
        val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        val info = LandscapeInfoCollection.getOrNull(landscapeId)
            ?: throw IllegalStateException("Required value was null.".toString())
        val task = ExportLocationScreenshotTask(info)
        task.onFinishCallback = onFinishCallback
        task.start()
        this.task = task
    }

    /**
     * Shares a fresh screenshot with the caller's subject and message, without moment text or a
     * short link. It uses the current shareMode, so the mode chosen in the last dialog carries
     * over.
     */
    fun shareText(subject: String, message: String) {
        val task = ScreenshotFileTask()
        task.onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                val fileTask = event.task as ScreenshotFileTask
                if (fileTask.isCancelled) {
                    handleTaskError(null)
                    return
                }
                val error = fileTask.error
                handleTaskError(error)
                if (error != null) return
                val uri = fileTask.uri
                    ?: throw IllegalStateException("Required value was null.".toString())
                sendImageIntent(uri, subject, message)
            }
        }
        beginSharing()
        task.start()
        this.task = task
    }

    /**
     * The dynamic-link request task is created with the object, before doStart runs; doStart only
     * attaches a completion listener bound to the activity's lifecycle.
     */
    inner class ShortLinkTask(private val info: LandscapeInfo) :
        Task2() {
        var url: String? = null
        private val landscapeId: String = info.id
            ?: throw IllegalStateException("Required value was null.".toString())
        private val task: Task<ShortDynamicLink> = buildShortLink(landscapeId)

        override fun doStart() {
            task.addOnCompleteListener(activity, object : OnCompleteListener<ShortDynamicLink> {
                override fun onComplete(task: Task<ShortDynamicLink>) {
                    // A cancelled task ignores the result; an unsuccessful request ends with
                    // errorFinish and a translated error, which onFinishCallback treats as no
                    // short link.
                    if (isCancelled) return
                    if (!task.isSuccessful) {
                        errorFinish(RsError("error", Strings.translate("Error")))
                        return
                    }
                    val shortLink = task.result?.shortLink
                    if (DebugFlags.VERBOSE_LOGGING) {
                        task.result?.previewLink
                    }
                    url = shortLink.toString()
                    done()
                }
            })
        }
    }

    /**
     * Combines the moment text, the screenshot file and, when created, the short link;
     * onFinishCallback reads all three results once the composite ends.
     */
    private inner class ExportLocationScreenshotTask(private val info: LandscapeInfo) :
        CompositeTask() {
        var shortLinkTask: ShortLinkTask? = null
            private set
        val momentTask: MomentTextTask = MomentTextTask()
        val fileTask: ScreenshotFileTask =
            ScreenshotFileTask()

        override fun doInit() {
            add(momentTask)
            add(fileTask)
            // A short link is requested, for every store except the one this check excludes, only
            // for remote or native landscapes; otherwise shortLinkTask stays null and the store
            // URL is used.
            if (YoModel.store != Store.HUAWEI) {
                val id = info.id
                    ?: throw IllegalStateException("Required value was null.".toString())
                if (LandscapeInfo.isRemote(id) || LandscapeInfo.isNative(id)) {
                    val task = ShortLinkTask(info)
                    add(task, true)
                    shortLinkTask = task
                }
            }
        }

        /**
         * Reads the moment model on the window's thread controller, where that model is used, then
         * returns to the main thread to call done.
         */
        inner class MomentTextTask : Task2() {
            var text: String? = null

            override fun doStart() {
                val window = fragment.mainWindow
                window.threadController.post(object : SimpleRunnable {
                    override fun run() {
                        if (isCancelled) return
                        val momentModel = window.model.momentModel
                        text = buildText(momentModel)
                        AppContext.instance.mainThreadController.execute { done() }
                    }
                })
            }

            /**
             * Chooses the heading from the moment: live gives the title alone; today or tomorrow
             * gives a forecast phrase; another date inside the forecast range gives "weekday
             * (month day)"; a date outside it gives "title, month day". Weather is then appended
             * on a new line.
             */
            private fun buildText(momentModel: MomentModel): String {
                val moment = momentModel.moment
                val location = momentModel.location
                val geographicTitle = location.requireInfo().formatTitle()
                var adverb: String
                adverb = if (!moment.isLive()) {
                    if (moment.isToday) {
                        Strings.format("Today in {0} (forecast)", geographicTitle)
                    } else if (moment.isTomorrow) {
                        Strings.format("Tomorrow in {0} (forecast)", geographicTitle)
                    } else {
                        val time = moment.localTime
                        val gmt = moment.gmt
                        val monthName = DateNames.monthNames()[TimeUtils.getMonth(time)]
                        val dayOfMonth = TimeUtils.getDayOfMonth(time)
                        val date = monthName.toString() + " " + dayOfMonth
                        val forecastRange = location.weather.forecast.gmtRange
                        if (forecastRange != null && forecastRange.contains(gmt)) {
                            val dayOfWeek = TimeUtils.getDayOfWeek(time)
                            val weekdayName =
                                DateNames.weekdayNames()[dayOfWeek - 1] as String
                            Strings.format(
                                "Weather forecast for {0} in {1}",
                                "$weekdayName ($date)", geographicTitle
                            )
                        } else {
                            "$geographicTitle, $date"
                        }
                    }
                } else {
                    geographicTitle
                }
                val w = momentModel.weather
                // Weather is appended only when the model has it, and temperature and description
                // each appear only when provided. With both: "+5°, Cloudy"; with only the
                // description the line starts with ", ".
                if (w.have) {
                    val temp = w.temperature
                    var weatherInfo = ""
                    if (temp.isProvided()) {
                        val value: Float = temp.value
                        weatherInfo = "" + UnitSystems.formatValue("temperature", value, true)
                    }
                    val line = if (w.sky.description.isProvided()) {
                        weatherInfo + ", " + WeatherUtil.formatDescription(w)
                    } else {
                        weatherInfo
                    }
                    // trimIndent drops the first and the last blank lines and the common indent,
                    // so this appends "\n" plus the line, for example "Today in Oslo
                    // (forecast)\n+5°, Cloudy".
                    adverb += ("\n\n                " + line + "\n                ").trimIndent()
                }
                return adverb
            }
        }
    }

    /**
     * Captures on the window's thread controller, then saves on the main thread and sets uri
     * before done. A null bitmap from a cancelled capture skips the save.
     */
    private inner class ScreenshotFileTask : Task2() {
        var uri: Uri? = null
            private set

        override fun doStart() {
            val controller = fragment.mainWindow.threadController
            controller.post(object : SimpleRunnable {
                override fun run() {
                    if (isCancelled) return
                    val bitmap = captureBitmap()
                    ThreadControllerRegistry.mainThreadController
                        .execute { if (bitmap != null) saveScreenshot(bitmap) }
                }
            })
        }

        /**
         * Prefers the external cache dir and falls back to the internal one. The same fixed file
         * name is used for every save, so each share replaces the previous screenshot.
         */
        private fun saveScreenshot(bitmap: Bitmap) {
            val context = fragment.requireContext()
            var cacheDir = context.externalCacheDir
            if (cacheDir == null) {
                cacheDir = context.cacheDir
            }
            if (cacheDir == null) {
                throw IllegalStateException("Required value was null.".toString())
            }
            val imagePath = File(cacheDir, "/yowindow_screenshot.jpg")
            if (imagePath.exists()) {
                imagePath.delete()
            }
            try {
                writeJpeg(
                    bitmap,
                    Bitmap.CompressFormat.JPEG, 100,
                    imagePath.absolutePath
                )
            } catch (e: Exception) {
                Logger.error("file save error...\n$e")
            }
            // The bitmap is recycled once written, so nothing may draw or read it afterwards.
            bitmap.recycle()
            val bitmapPath = File(imagePath.absolutePath)
            var uri: Uri? = null
            // Below API 24 a file URI is shared directly; from 24, passing a file URI to another
            // app raises FileUriExposedException, so the FileProvider authority is used instead.
            uri = if (Build.VERSION.SDK_INT < 24) {
                Uri.fromFile(bitmapPath)
            } else {
                try {
                    FileProvider.getUriForFile(context, "yo.app.fileprovider", bitmapPath)
                } catch (e: IllegalArgumentException) {
                    val text = String.format(
                        "file=%s,exists=%b,isFile=%b",
                        bitmapPath.absolutePath,
                        bitmapPath.exists(),
                        bitmapPath.isFile
                    )
                    DebugFlags.assertWithLabel("Unable to share screenshot", text)
                    errorFinish(RsError("error", Strings.translate("Error")))
                    return
                }
            }
            this.uri = uri
            done()
        }

        /**
         * Compresses the bitmap into the file at path; the caller passes 100, the highest JPEG
         * quality.
         */
        @Throws(IOException::class)
        private fun writeJpeg(
            bitmap: Bitmap,
            format: Bitmap.CompressFormat,
            quality: Int,
            path: String
        ) {
            val fileOutputStream = FileOutputStream(path)
            bitmap.compress(format, quality, fileOutputStream)
            fileOutputStream.flush()
            fileOutputStream.close()
        }
    }

    companion object {
        /**
         * Builds the landscape file share through ShareIntents, using the same FileProvider
         * authority as the screenshot.
         */
        fun createShareIntent(context: Context, landscapeInfo: LandscapeInfo): Intent {
            val bundle = ShareIntents.createLandscapeBundle(context, landscapeInfo, "yo.app.fileprovider")
            return ShareIntents.createShareIntent(bundle)
        }

        /**
         * Coroutine form of buildShortLink, started in a new MainScope: the Deferred yields the
         * short link as a string, or null when the request is not successful.
         */
        fun fetchShortLinkAsync(landscapeId: String): Deferred<String?> {
            return MainScope().async {
                suspendCancellableCoroutine<String?> { continuation ->
                    buildShortLink(landscapeId).addOnCompleteListener { task ->
                        continuation.resume(if (task.isSuccessful) task.result?.shortLink?.toString() else null)
                    }
                }
            }
        }

        /**
         * Native ids are first turned into a server URL built from their short id; any other id is
         * parsed as the link just as it stands.
         */
        fun buildShortLink(landscapeId: String): Task<ShortDynamicLink> {
            var landscapeId = landscapeId
            if (LandscapeInfo.isNative(landscapeId)) {
                val shortId = NativeLandscapeIds.findShortId(landscapeId)
                landscapeId =
                    LandscapeServer.LANDSCAPE_BASE_URL + "/" + shortId
            }
            return FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(landscapeId))
                .setDomainUriPrefix("https://links.example")
                .setAndroidParameters(
                    DynamicLink.AndroidParameters.Builder()
                        .setMinimumVersion(844)
                        .build()
                )
                .setIosParameters(
                    DynamicLink.IosParameters.Builder(
                        "com.example.weather.ios"
                    )
                        .build()
                )
                .buildShortDynamicLink(2) // ShortDynamicLink.Suffix.SHORT
        }

        fun createFileTask(landscapeInfo: LandscapeInfo): LandscapeShareTask {
            return LandscapeShareTask(landscapeInfo)
        }
    }
}

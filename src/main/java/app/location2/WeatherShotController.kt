/*
 * Drives a debug screenshot workflow for the landscape weather view. A cached menu dialog maps
 * labels to ids; selectShot and loadShotById post loadShot to the GL thread controller, which pins
 * the clock offset and moment, injects weather JSON assets, and switches the landscape through
 * applyPreset. The shots process runs as a callback chain: startRepeat, captureNext, applyPreset,
 * loadBackground, waitForLandscape, loadLandscapeThen, prepareShotFile, onShotFileReady,
 * startCapture, takeScreenshot. Work moves between the GL thread controller and Clock posts.
 * currentShotId, shotIndex and the shotInProgress and repeating flags carry state across the
 * chain. restoreState undoes any window or sky tweaks recorded in the boolean flags.
 */
package app.location2

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import android.widget.Toast
import app.activity.NamedItem as IntPair
import app.activity.MenuAdapter
import app.bitmaps.BitmapUtils
import app.flags.Flags
import app.resources2.MenuIds
import app.resources2.ViewIds
import app.time.TimeUtils
import app.quasarel.QuasaRelBase
import app.core.Clock
import app.core.Log2
import gl.particles.Vector2
import v4.AppContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.serialization.json.JsonObject
import app.seasonal.LampSource
import i18n.Strings
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.file.FileUtils
import rs.lib.mp.file.StoragePaths
import rs.lib.mp.task.TaskEvent
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.debug.DebugWeatherUtil
import yo.lib.mp.model.location.moment.MomentModel

class WeatherShotController(internal val window: QuasaRelBase) {
    /**
     * Relative path of the next PNG under the files directory. onShotFileReady sets it and
     * takeScreenshot reads it.
     */
    internal var shotFileName: String? = null
    /**
     * Set by showProgressDialog and hidden by takeScreenshot on both the success and cancel paths,
     * so takeScreenshot must only run after startCapture has shown it.
     */
    internal var progressDialog: AlertDialog? = null
    /**
     * captureBitmap checks this between each capture step; when it is true, capture returns null
     * and takeScreenshot reports "Cancelled" instead of writing a file.
     */
    private var captureCancelled = false
    private var menuDialog: AlertDialog? = null
    /**
     * These three flags record which temporary tweaks are applied, so restoreState undoes only
     * those and skips the rest.
     */
    private var windowFrozen = false
    private var overlayRaised = false
    private var overlayShifted = false
    /**
     * Play state saved by showMenu before it pauses the landscape; togglePlay flips it and pushes
     * the new value to the landscape.
     */
    internal var wasPlaying = false
    /**
     * Index into LocaleCatalog.getLocales(). It selects the locale folder of the output path and
     * the photo landscape city, and nextShot wraps it back to 0.
     */
    private var shotIndex = 0
    /**
     * Set by captureNext and cleared by nextShot, so a second capture request made while a shot is
     * pending is rejected with a toast.
     */
    private var shotInProgress = false
    private var repeating = false

    /**
     * Built once on first access, so LampSource.isNewYear is read at that moment and not again.
     */
    private val presets: Map<String?, ShotPreset> by lazy {
        createPresets()
    }

    /**
     * Key into the presets. It stays empty until loadShot runs, and because no preset has an empty
     * key, calling applyPreset before any shot is loaded fails its checkNotNull.
     */
    internal var currentShotId = ""

    private val cancelListener = DialogInterface.OnCancelListener {
    }

    /**
     * The quality argument is ignored for PNG because that format is lossless. The toast tells the
     * user where the file went.
     */
    internal fun writePng(bitmap: Bitmap, path: String) {
        val fos = FileOutputStream(path)
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos)
        fos.flush()
        fos.close()
        Toast.makeText(window.fragment.getActivity(), "shot taken, path: $path", Toast.LENGTH_SHORT)
            .show()
    }

    /**
     * Runs on the GL thread because startCapture posts it there, which is where captureBitmap
     * needs to render and read pixels; writing the file and hiding the dialog are posted through
     * Clock instead.
     */
    internal fun takeScreenshot() {
        val bitmap = captureBitmap()
        if (bitmap == null) {
            Clock.instance().post {
                Toast.makeText(window.fragment.getActivity(), "Cancelled", Toast.LENGTH_SHORT)
                    .show()
                checkNotNull(progressDialog).hide()
            }
            return
        }
        Clock.instance().post {
            // For example, a shotFileName of "store_shots/<tag>/p3.png" becomes
            // "<filesDir>/store_shots/<tag>/p3.png", and the text before the last slash is the
            // directory that mkdirs creates.
            var path =
                StoragePaths.instance.getFilesDirPath() + "/" + shotFileName
            val clickIndex = path.lastIndexOf("/")
            if (clickIndex == -1) {
                throw RuntimeException("Unexpected path, \"/\" missing")
            }
            val dir = path.substring(0, clickIndex)
            File(dir).mkdirs()
            // A save failure is only logged, so the bitmap is still recycled, the dialog still
            // hidden and ReloadAction still queued, which keeps the chain moving.
            try {
                Log2.info("exportBitmap(), path=$path")
                writePng(bitmap, path)
            } catch (exception: Exception) {
                Log2.error("file save error...\n" + exception)
            }
            bitmap.recycle()
            checkNotNull(progressDialog).hide()
            window.glThreadController.runLater(ReloadAction(this@WeatherShotController))
        }
    }

    /**
     * The preset is loaded only when the id has one, but ContextActions is posted for every id.
     * Menu entries such as pause, shotsProcess and resetLandscapeContext, which have no preset,
     * therefore still reach it.
     */
    private fun selectShot(id: String) {
        val shot = presets.get(id)
        if (shot != null) {
            loadShotById(id)
        }
        window.glThreadController.post(ContextActions(id, this@WeatherShotController))
    }

    internal fun togglePlay() {
        wasPlaying = !wasPlaying
        window.glView.screen.landscape.isPlay = wasPlaying
    }

    /**
     * Passes currentShotId as text to the landscape's takeShot. After that completes, id "3" also
     * moves the moon overlay before finish runs.
     */
    internal fun loadLandscapeThen(finish: Runnable?) {
        window.glView.screen.landscape
            .takeShot("" + currentShotId, Runnable {
                if (currentShotId == "3") {
                    shiftOverlay()
                }
                if (finish != null) {
                    finish.run()
                }
            })
    }


    /**
     * Builds "store_shots/<locale tag>/<device><id><_ny>.png". For example, a phone outside New
     * Year with id "3" gives "store_shots/<tag>/p3.png", and a tablet in New Year with id "1"
     * gives "t1_ny.png". shotIndex must be a valid locale index.
     */
    internal fun prepareShotFile() {
        var info: LocaleCatalog.LocaleInfo =
            LocaleCatalog.getLocales().get(shotIndex) as LocaleCatalog.LocaleInfo
        var path: String = "store_shots"
        path = path + "/" + info.tag
        var deviceTag = ""
        deviceTag = if (Flags.isTv()) {
            "tv"
        } else {
            if (Flags.isTablet()) {
                "t"
            } else {
                "p"
            }
        }
        var ny = ""
        if (LampSource.isNewYear) {
            ny = "_ny"
        }
        // Non-numeric ids get a leading underscore: on a phone, "ocean_sunrise" yields
        // "p_ocean_sunrise".
        var name: String = if (currentShotId.toIntOrNull() == null) {
            "_$currentShotId"
        } else {
            currentShotId
        }
        path = "$path/$deviceTag$name$ny.png"
        // Passing the path on through Clock.runLater starts the capture outside the current
        // landscape callback.
        Clock.instance().runLater {
            onShotFileReady(path)
        }
    }

    fun showDisasterShot() {
        loadShotById("village_disaster")
    }

    /**
     * The pause runs on the GL thread and records the previous play state so that the dismiss
     * listener can restore it later.
     */
    fun showMenu() {
        window.glThreadController.runLater {
            val playPart = window.glView.screen
                .landscape
            wasPlaying = playPart.isPlay
            if (playPart.isPlay) {
                playPart.isPlay = false
            }
        }
        var menuDialog: AlertDialog? = this.menuDialog
        // The dialog and its item list are built only on the first call and reused afterwards, so
        // the isNewYear labels reflect the first time the menu opened.
        if (menuDialog == null) {
            val contentView =
                (window.fragment.requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                    MenuIds.menu12, null
                )
            // Each item pairs a label with an id. Most ids are keys in createPresets, and the last
            // three are commands rather than shots.
            val items = ArrayList<IntPair>()
            items.add(IntPair("Village, summer", "village_summer"))
            // Ids "1" and "2" carry different presets depending on isNewYear, which matches the
            // same branch in createPresets.
            if (LampSource.isNewYear) {
                items.add(IntPair("New Year, night", "1"))
                items.add(IntPair("New Year, day", "2"))
            } else {
                items.add(IntPair("Classic, Current, Summer, day", "1"))
                items.add(IntPair("Classic, Summer, night", "2"))
            }
            items.add(IntPair("Ocean, sunrise", "ocean_sunrise"))
            items.add(IntPair("Classic, Autumn, rain", "11"))
            items.add(IntPair("Classic, New Year, night", "12"))
            items.add(IntPair("Town, New Year night", "13"))
            items.add(IntPair("Airport, Summer, night", "3"))
            items.add(IntPair("Seaside, nice weather", "4"))
            items.add(IntPair("Oriental, Winter", "5"))
            items.add(IntPair("Town, Rain", "6"))
            items.add(IntPair("Americana, Winter", "7"))
            items.add(IntPair("Valley, Autumn", "8"))
            items.add(IntPair("Photo, fair", "9"))
            items.add(IntPair("Station", "10"))
            items.add(IntPair("Reset landscape context", "resetLandscapeContext"))

            items.add(IntPair("Play/Pause", "pause"))
            items.add(IntPair("Start shots process", "shotsProcess"))

            val list = contentView.findViewById<View>(R.id.list) as ListView
            list.setAdapter(
                MenuAdapter(
                    window.fragment.requireActivity(),
                    MenuIds.menu11,
                    ViewIds.view27,
                    items.toTypedArray<IntPair?>()
                )
            )
            list.setOnItemClickListener { _, _, position, _ ->
                val e = list.getAdapter().getItem(position) as IntPair
                selectShot(e.id)
            }
            val builder = AlertDialog.Builder(window.fragment.getActivity())
            builder.setView(contentView)

            // When the menu closes, SetPlayAction is queued on the GL thread.
            builder.setOnDismissListener {
                window.glThreadController.runLater(SetPlayAction(this))
            }
            menuDialog = checkNotNull(builder.create())
            this.menuDialog = menuDialog
        }
        menuDialog.show()
    }

    /**
     * Forces a render by calling onDrawFrame so the framebuffer holds the current scene, then
     * reads a region from the origin the size of the stage. Cancellation is rechecked after each
     * slow step.
     */
    private fun captureBitmap(): Bitmap? {
        val rootStage = window.glSurfaceStage
        if (captureCancelled) return null
        rootStage.androidRenderer.onDrawFrame(null)
        if (captureCancelled) return null
        val pixiStage = rootStage.stage
        val bitmap = BitmapUtils.captureScreen(0, 0, pixiStage.width, pixiStage.height)
        if (captureCancelled) return null
        // Marking the bitmap opaque makes the PNG drop its alpha channel.
        bitmap.setHasAlpha(false)
        return bitmap
    }

    /**
     * Pins the moon at 58% of the sky width and 200 scaled units above the bottom. For example, a
     * 1000 by 800 sky at scale 2 puts it at (580, 400). update then applies the position.
     */
    fun shiftOverlay() {
        overlayShifted = true
        val landscapeView = window.glView.screen.landscape
        val sky = landscapeView.getScene().getSkyMask()
        sky.cachedMoonPosition = Vector2(
            (sky.width * 0.58f),
            (sky.height - 200 * landscapeView.getScene().getScaleFactor())
        )
        sky.pendingChanges
        sky.update()
    }

    /**
     * Reverses what loadShot sets up: it undoes the tweaks, zeroes the time offset, returns the
     * moment to live, clears both debug JSON blobs and the name override, and then invalidates and
     * applies the model.
     */
    internal fun resetWeatherState() {
        restoreState()
        TimeUtils.setOffset(0)
        val model: MomentModel = window.momentContext.momentModel
        val location = model.location
        model.moment.goLive()
        model.moment.resetCache()
        location.weather.current.setDebugJson(null)
        location.weather.forecast.debugJson = null
        location.requireInfo().resetName()
        model.invalidateAll()
        model.apply()
    }

    /**
     * Selects a fixed location id first, then posts loadShot to the GL thread so that the scene
     * changes happen there.
     */
    fun loadShotById(id: String) {
        val location = window.momentContext.momentModel.location
        location.select("2640729")
        window.glThreadController.post {
            loadShot(id)
        }
    }

    /**
     * Starts a run over all locales from index 0. captureNext and nextShot continue it while
     * repeating stays true.
     */
    fun startRepeat() {
        repeating = true
        shotIndex = 0
        captureNext()
    }


    fun onShotFileReady(path: String) {
        shotFileName = path
        startCapture()
    }

    /**
     * The dialog is shown before the capture is posted, so takeScreenshot's hide finds it set.
     */
    private fun startCapture() {
        showProgressDialog()
        window.glThreadController.post {
            takeScreenshot()
        }
    }

    /**
     * Applies the current shot's preset and, once the landscape is ready, builds the file path,
     * which then triggers the capture.
     */
    fun captureNext() {
        if (shotInProgress) {
            Clock.instance().post {
                Toast.makeText(
                    window.fragment.getActivity(),
                    "take skipped because screenshot is being taken",
                    Toast.LENGTH_SHORT
                ).show()
            }
            return
        }
        shotInProgress = true
        applyPreset(shotIndex) { prepareShotFile() }
    }

    /**
     * Both this method and resetOverlayRaise clear the cached moon position, which returns the
     * moon to normal placement.
     */
    fun resetOverlayShift() {
        overlayShifted = false
        val sky = window.glView.screen.landscape.getScene().getSkyMask()
        sky.cachedMoonPosition = null
    }

    fun resetOverlayRaise() {
        overlayRaised = false
        val sky = window.glView.screen.landscape.getScene().getSkyMask()
        sky.cachedMoonPosition = null
    }

    /**
     * Reverses each recorded tweak once; each called method clears its own flag.
     */
    private fun restoreState() {
        if (windowFrozen) unfreezeWindow()
        if (overlayRaised) resetOverlayRaise()
        if (overlayShifted) resetOverlayShift()
    }

    private fun unfreezeWindow() {
        windowFrozen = false

        val tutorial = window.windowFeature
        tutorial.setCompact(false)
        tutorial.stop()
    }

    /**
     * A LinkedHashMap keeps keys in insertion order. Fields left unset stay at 0, false or null;
     * in particular an endTime of 0 tells loadShot to go live rather than pin the moment.
     */
    internal fun createPresets(): MutableMap<String?, ShotPreset> {
        val out: MutableMap<String?, ShotPreset> = LinkedHashMap<String?, ShotPreset>()
        if (LampSource.isNewYear) {
            var it = ShotPreset()
            out.put("1", it)
            it.weatherCurrent = "currentWinter"
            it.forecast = "forecastWinter"
            it.startTime = TimeUtils.makeTime(2017, 1, 11, 10, 30, 0)
            it.endTime = TimeUtils.makeTime(2017, 1, 11, 18, 30, 0)
            it.nightFlag = true
            it.landscapeId = "com.yowindow.village"
            it = ShotPreset()
            out.put("2", it)
            it.weatherCurrent = "currentWinter"
            it.forecast = "forecastWinter"
            it.startTime = TimeUtils.makeTime(2017, 1, 11, 10, 30, 0)
            it.nightFlag = false
            it.landscapeId = "com.yowindow.village"
        } else {
            var it = ShotPreset()
            out.put("1", it)
            it.weatherCurrent = "currentSummerDay"
            it.forecast = "forecastSummer"
            it.startTime = TimeUtils.makeTime(2015, 6, 10, 6, 20, 0)
            it.altTime = TimeUtils.makeTime(2015, 1, 10, 9, 30, 0)
            it.nightFlag = true
            it.dayFlag = true
            it.landscapeId = "com.yowindow.village"
            it = ShotPreset()
            out.put("2", it)
            it.weatherCurrent = "currentSummerDay"
            it.forecast = "forecastSummer"
            it.startTime = TimeUtils.makeTime(2015, 6, 10, 6, 20, 0)
            it.altTime = TimeUtils.makeTime(2015, 6, 10, 9, 30, 0)
            it.endTime = TimeUtils.makeTime(2015, 6, 10, 20, 0, 0)
            it.endTimeAlt = TimeUtils.makeTime(2015, 6, 10, 21, 0, 0)
            it.dayFlag = true
            it.nightFlag = false
            it.landscapeId = "com.yowindow.village"
        }
        var it = ShotPreset()
        out.put("3", it)
        it.weatherCurrent = "currentSummerNight"
        it.forecast = "forecastSummer"
        it.startTime = TimeUtils.makeTime(2015, 6, 2, 0, 35, 0)
        it.nightFlag = false
        it.landscapeId = "com.yowindow.airport"
        it.locationName = "New York"
        it = ShotPreset()
        out.put("4", it)
        it.nightFlag = true
        it.landscapeId = "com.yowindow.seaside"
        it.locationName = "Bali"
        it.weatherCurrent = "currentSummerDay"
        it.forecast = "forecastSummer"
        it.startTime = TimeUtils.makeTime(2015, 5, 10, 9, 15, 0)
        it.endTime = TimeUtils.makeTime(2015, 5, 11, 18, 54, 0)

        it = ShotPreset()
        out.put("5", it)
        it.weatherCurrent = "currentWinter"
        it.forecast = "forecastWinter"
        it.startTime = TimeUtils.makeTime(2015, 12, 25, 11, 12, 0)
        it.nightFlag = true
        it.landscapeId = "com.yowindow.oriental"
        it.locationName = "Tokyo"

        it = ShotPreset()
        out.put("6", it)
        it.weatherCurrent = "currentThunderstorm"
        it.forecast = "forecastThunderstorm"
        it.startTime = TimeUtils.makeTime(2014, 7, 22, 14, 5, 0)
        it.altTime = TimeUtils.makeTime(2014, 2, 10, 8, 30, 0)
        it.dayFlag = true
        it.nightFlag = true
        it.landscapeId = "com.yowindow.town"
        it.locationName = "Prague"

        it = ShotPreset()
        out.put("7", it)
        it.weatherCurrent = "currentWinter"
        it.forecast = "forecastWinter"
        it.startTime = TimeUtils.makeTime(2015, 1, 1, 11, 12, 0)
        it.landscapeId = "com.yowindow.americana"
        it.dayFlag = true
        it.nightFlag = true
        it.locationName = "Mansfield"

        it = ShotPreset()
        out.put("8", it)
        it.weatherCurrent = "currentAutumnDay"
        it.forecast = "forecastAutumn"
        it.startTime = TimeUtils.makeTime(2015, 10, 10, 17, 15, 0)
        it.landscapeId = "com.yowindow.valley"
        it.dayFlag = false
        it.nightFlag = true
        it.locationName = "Innsbruck"

        it = ShotPreset()
        out.put("9", it)
        it.weatherCurrent = "currentFair"
        it.forecast = "forecastThunderstorm"
        it.startTime = TimeUtils.makeTime(2015, 10, 10, 16, 30, 0)
        it.landscapeId = "photo_lansdcape"
        it.dayFlag = false
        it.nightFlag = true
        it.locationName = "New York"

        it = ShotPreset()
        out.put("10", it)
        it.weatherCurrent = "currentSummerDay"
        it.forecast = "forecastSummer"
        it.startTime = TimeUtils.makeTime(2015, 5, 10, 9, 15, 0)
        it.endTime = TimeUtils.makeTime(2015, 5, 12, 15, 0, 0)
        it.landscapeId = "com.yowindow.station"
        it.dayFlag = false
        it.nightFlag = false
        it.locationName = "Budapest"

        it = ShotPreset()
        out.put("ocean_sunrise", it)
        it.weatherCurrent = "currentThunderstorm"
        it.forecast = "forecastThunderstorm"
        it.locationName = "Atlantic ocean"
        it.startTime = TimeUtils.makeTime(2021, 7, 22, 14, 5, 0)
        it.endTime = TimeUtils.makeTime(2021, 7, 23, 6, 4, 0)
        it.altTime = TimeUtils.makeTime(2021, 2, 10, 8, 30, 0)
        it.nightFlag = true
        it.landscapeId = "com.yowindow.ocean"

        it = ShotPreset()
        out.put("11", it)
        it.weatherCurrent = "currentAutumnDay"
        it.forecast = "forecastAutumn"
        it.startTime = TimeUtils.makeTime(2017, 10, 11, 10, 30, 0)
        it.endTime = TimeUtils.makeTime(2017, 10, 14, 14, 15, 0)
        it.nightFlag = true
        it.landscapeId = "com.yowindow.village"

        it = ShotPreset()
        out.put("12", it)
        it.weatherCurrent = "currentWinter"
        it.forecast = "forecastWinter"
        it.startTime = TimeUtils.makeTime(2017, 1, 11, 18, 30, 0)
        it.endTime = TimeUtils.makeTime(2017, 1, 13, 19, 0, 0)
        it.nightFlag = false
        it.landscapeId = "com.yowindow.village"

        it = ShotPreset()
        out.put("13", it)
        it.weatherCurrent = "currentWinter"
        it.forecast = "forecastWinter"
        it.startTime = TimeUtils.makeTime(2017, 1, 11, 18, 30, 0)
        it.endTime = TimeUtils.makeTime(2017, 1, 13, 20, 27, 0)
        it.nightFlag = false
        it.landscapeId = "com.yowindow.town"
        it.locationName = "Prague"

        it = ShotPreset()
        out.put("village_summer", it)
        it.weatherCurrent = "currentSummerDay"
        it.forecast = "forecastSummer"
        it.startTime = TimeUtils.makeTime(2015, 7, 10, 6, 20, 0)
        it.altTime = TimeUtils.makeTime(2015, 1, 10, 9, 30, 0)
        it.nightFlag = true
        it.dayFlag = true
        it.landscapeId = "com.yowindow.village2"

        it = ShotPreset()
        out.put("village_disaster", it)
        it.weatherCurrent = "currentThunderstorm"
        it.forecast = "forecastSummer"
        it.startTime = TimeUtils.makeTime(2015, 7, 10, 12, 20, 0)
        it.dayFlag = false
        it.landscapeId = "com.yowindow.village2"

        return out
    }

    fun loadShot(id: String) {
        // This fresh map shadows the lazy property inside this method.
        val presets: MutableMap<String?, ShotPreset> = createPresets()
        currentShotId = id
        // The previous shot's window and sky tweaks are undone before the new preset is applied,
        // so they do not carry over.
        restoreState()
        val preset: ShotPreset? = presets.get(id)
        // An unknown id shows a toast and returns before the time, weather or landscape are
        // changed.
        if (preset == null) {
            Toast.makeText(window.context, "Shot not found, id=" + id, Toast.LENGTH_SHORT)
                .show()
            return
        }

        val homeView = window.glView.screen
        val model: MomentModel = window.momentContext.momentModel
        val location = model.location
        val timeZoneId = model.moment.timeZone

        // The clock offset is set from startTime minus timeZone hours in milliseconds. For
        // example, a timeZone of 2 subtracts 7,200,000 ms.
        TimeUtils.setOffset(preset.startTime - (3600000L * timeZoneId).toLong())

        // A non-zero endTime pins the displayed moment using the same time zone shift. Otherwise
        // the moment follows the now-offset clock.
        if (preset.endTime != 0.toLong()) {
            model.moment.gmt = (preset.endTime - 3600000L * timeZoneId).toLong()
        } else {
            model.moment.goLive()
        }
        Clock.instance().post(UpdateLocationName(location, preset))

        // Read after setOffset so that the shifted "now" is used to align the current weather's
        // start time.
        val now = TimeUtils.now()

        // Weather data comes from the assets under "weather/". A missing or unparseable file
        // prints its stack trace and then fails with RuntimeException.
        var filePath = "weather/" + preset.weatherCurrent + ".js"
        var json: JsonObject? = null
        try {
            json = FileUtils.readJsonAsset(filePath)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        if (json == null) {
            throw RuntimeException("json load error, path: " + filePath)
        }
        json = DebugWeatherUtil.adjustCurrentDomStartTime(json, now)
        location.weather.current.setDebugJson(json)

        try {
            filePath = "weather/" + preset.forecast + ".js"
            json = FileUtils.readJsonAsset(filePath)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        if (json == null) {
            throw RuntimeException("json load error, path: " + filePath)
        }
        // The forecast is aligned by time zone, whereas the current weather above is aligned to
        // the shifted now.
        json = DebugWeatherUtil.adjustForecastDomStartTime(json, timeZoneId)
        location.weather.forecast.debugJson = json

        // The model is invalidated and the moment cache reset before apply, so the injected JSON
        // and new time are recomputed before listeners get dispatchChange.
        model.invalidateAll()
        model.moment.resetCache()
        model.apply()
        model.moment.dispatchChange()

        // Only shot "2" freezes the window into compact mode, and never on TV.
        if (id == "2" && !Flags.isTv()) {
            freezeWindow()
        }
        // TV always uses the full inspector view, tablets follow nightFlag and phones follow
        // dayFlag. For example, preset "5" is full on a tablet and not full on a phone.
        val folder = homeView.inspectorFolderController
        checkNotNull(folder.inspectorView)
            .setFullViewActive(if (Flags.isTv()) true else if (Flags.isTablet()) preset.nightFlag else preset.dayFlag)
        // An empty action loads the landscape and location name without capturing.
        applyPreset(shotIndex) { }
    }

    private fun freezeWindow() {
        windowFrozen = true
        val tutorial = window.windowFeature
        tutorial.setCompact(true)
        tutorial.start()
    }

    /**
     * A new cancelable dialog is built for each capture and stored so that takeScreenshot can hide
     * it.
     */
    private fun showProgressDialog() {
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(window.fragment.getActivity())
        builder.setMessage(Strings.localize("Please wait...")).setCancelable(true)
            .setTitle("Taking screenshot")
        builder.setOnCancelListener(cancelListener)
        val dialog: AlertDialog = builder.create()
        dialog.show()
        progressDialog = dialog
    }

    /**
     * Uses the lazy presets map and currentShotId, not index; index only goes to
     * ApplyLocationName. action runs after loadBackground finishes.
     */
    private fun applyPreset(index: Int, action: () -> Unit) {
        val model: MomentModel = window.momentContext.momentModel
        val location = model.location
        val preset = checkNotNull(presets.get(currentShotId))
        Clock.instance().post(ApplyLocationName(index, this, location, preset))
        loadBackground(preset.landscapeId, Runnable {
            action()
        })
    }

    /**
     * Has three routes. If the landscape is already shown, it waits for it directly. If it is
     * different and openLandscape returns a task, it waits for the task and then for any wait
     * screen. If the id is null or no task is returned, it waits directly.
     */
    private fun loadBackground(landscapeId: String?, finish: Runnable?) {
        var landscapeId = landscapeId
        val rootStage = window.glView.screen
        val landscapeView = rootStage.landscape
        if (landscapeId == landscapeView.requireInfo().id) {
            waitForLandscape(finish)
            return
        } else {
            if (landscapeId != null) {
                // For the photo landscape, the id comes from the current locale's cityNames keyed
                // by currentShotId, with a fixed fallback id, and is turned into a URL on
                // YoModel.rootDomain.
                if ("photo_lansdcape" == landscapeId) {
                    val info: LocaleCatalog.LocaleInfo =
                        LocaleCatalog.getLocales().get(shotIndex) as LocaleCatalog.LocaleInfo
                    var id = info.cityNames.get(currentShotId) as String?
                    if (id == null) {
                        id = "640"
                    }
                    landscapeId = "http://landscape." + YoModel.rootDomain + "/l/" + id
                }
                val task = window.openLandscape(landscapeId, true)
                if (task != null) {
                    task.onFinishSignal.add(object : ObjectEventListener<Any?> {
                        private fun onTaskEvent(curr: TaskEvent) {
                            val waitScreen = window.glView.waitScreenController
                            // If the wait screen is still showing, finishing is deferred until its
                            // finishSignal fires.
                            if (waitScreen.isRunning()) {
                                waitScreen.finishSignal.add(RunAfterEvent(this@WeatherShotController, finish))
                            } else {
                                waitForLandscape(finish)
                            }
                        }

                        override fun onEvent(p0: Any?) {
                            onTaskEvent(p0 as TaskEvent)
                        }

                    })
                    return
                }
            }
            waitForLandscape(finish)
        }
    }

    /**
     * Turns play on, then either defers to RunOnceEvent until season data changes or goes straight
     * to loadLandscapeThen.
     */
    internal fun waitForLandscape(finish: Runnable?) {
        val rootStage = window.glView
        val landscapeView = rootStage.screen.landscape
        rootStage.screen.landscape.isPlay = true
        if (landscapeView.isSeasonLoading()) {
            landscapeView.dataChanged.addListener(
                RunOnceEvent(landscapeView, this@WeatherShotController, finish)
            )
            return
        } else {
            loadLandscapeThen(finish)
        }
    }

    /**
     * Ends a shot. For example, with 3 locales, index 2 becomes 3, equals the size, resets to 0
     * and clears repeating, which stops the run. Otherwise the run continues only while repeating.
     */
    internal fun nextShot() {
        shotInProgress = false
        shotIndex++
        if (shotIndex == LocaleCatalog.getLocales().size) {
            shotIndex = 0
            repeating = false
            return
        } else {
            if (repeating) {
                captureNext()
            }
        }
    }

    /**
     * Holds the settings for one shot. Times are millisecond values from TimeUtils.makeTime, and
     * the weather fields name JSON assets without their extension.
     */
    internal class ShotPreset {
        var weatherCurrent: String? = null
        var forecast: String? = null
        var startTime = 0L
        var altTime = 0L
        var endTime = 0L
        var endTimeAlt = 0L
        var dayFlag = false
        var nightFlag = false
        var landscapeId: String? = null
        var locationName: String? = null
    }
}

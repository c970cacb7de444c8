/*
 * Builds the UI color scheme (text color and alpha, background and dark background colors and
 * alphas, focus color) from the landscape's sun elevation, sky colors and cloud state, and assigns
 * it to the ControlValidator's properties. attach subscribes to landscape replacement and to
 * context change events, then applies a scheme at once; detach removes both listeners. Each event
 * calls validate, which only invalidates a ControlledFunction; its callback, onValidate, then
 * reapplies the scheme. A picture landscape without sky gets a fixed night scheme. Otherwise each
 * cloud state becomes a map through fillCloudScheme, and during a cloud transition two such maps
 * are blended into the output map, which is reused on every apply.
 */
package app.theme

import color.ColorUtil
import color.HslColor
import color.HslConverter
import landscape.LandscapeDelta
import app.core.DebugFlags
import app.core.Log2
import app.flags.AppBuildInfo
import landscape2.LandscapeChangeEvent
import landscape2.LandscapeView2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.thread.ControlledFunction
import app.ui4.ControlValidator
import math.MathUtil

class UiSchemeController(private val uiManager: ControlValidator, private val landscapeNest: LandscapeView2) {
    /**
     * The same map instance is refilled on every apply and assigned to uiManager.properties again,
     * so keys a path does not write keep values from earlier applies.
     */
    private val outputScheme = HashMap<String, Any>()
    private val cloudsScheme = HashMap<String, Any>()
    private val cloudsNextScheme = HashMap<String, Any>()
    /**
     * Scratch HSL holder shared by every fill method; each toHsl call overwrites it, so a
     * lightness or saturation has to be read out before the next conversion.
     */
    private var hsvColor = HslColor()
    /**
     * Base values for the overcast path; the other paths start from dayDefaults or nightDefaults.
     */
    private val defaultScheme = createDefaults()
    private val dayDefaults = HashMap<String, Any>().apply {
        this["color"] = 0xFFFFFF
        this["alpha"] = 1f
        this["minorColor"] = 0xFFFFFF
        // The background alpha is 0.9 in dev builds with banners off, and 0.65 otherwise.
        val defaultTransparency:Float = if (AppBuildInfo.isDevMode() && !DebugFlags.bannersEnabled) 0.9f else 0.65f
        this["backgroundAlpha"] = defaultTransparency
        this["darkBackgroundAlpha"] = defaultTransparency
        this["backgroundColor"] = 0x5E97C2
        this["darkBackgroundColor"] = 0x6186A3
        this["highlightColor"] = 0x6A9343
    }

    /**
     * Base for the sun below the horizon; its alpha of 0.6 is also the level the text alpha fades
     * toward in the overcast and low-sun day paths.
     */
    private val nightDefaults = HashMap<String, Any>().apply {
        this["color"] = 0xeeeeee
        this["alpha"] = 0.6f
        this["minorColor"] = 0xeeeeee
        this["backgroundAlpha"] = 0.55f
        this["backgroundColor"] = 0x202020
        this["darkBackgroundAlpha"] = 0.55f
        this["darkBackgroundColor"] = 0x000000
        this["highlightColor"] = 0x6A9343
    }

    /**
     * validate only invalidates this worker; the scheme is recomputed when the worker runs
     * onValidate.
     */
    private val worker = ControlledFunction(::onValidate, "UiSchemeController")
    private val landscapeChangeListener: (e: LandscapeChangeEvent) -> Unit = { validate() }
    /**
     * Ignores a delta only when none of the landscape flags are set and the moment delta has just
     * astro set; any other delta, including one with no moment delta, leads to validate.
     */
    private val deltaListener = ObjectEventListener { e: rs.lib.mp.event.DataEvent ->
        val delta = e.data as LandscapeDelta
        if (!(delta.all || delta.air || delta.day || delta.weather || delta.light || delta.isApplied || delta.isPending)) {
            // Changes that only touch astronomy do not affect the scheme
            val momentDelta = delta.momentDelta
            if (momentDelta != null && !momentDelta.all && !momentDelta.weather && !momentDelta.day && !momentDelta.moment && momentDelta.astro) return@ObjectEventListener
        }
        validate()
    }

    /**
     * Removes the same stored listener objects that attach added, which is what lets off and
     * removeListener find them.
     */
    fun detach() {
        landscapeNest.landscapeChanged.off(landscapeChangeListener)
        landscapeNest.context.changeEvent.removeListener(deltaListener)
    }

    fun attach() {
        landscapeNest.landscapeChanged.on(landscapeChangeListener)
        landscapeNest.context.changeEvent.addListener(deltaListener)
        // Applies at once so the validator has properties right after attaching, without waiting
        // for the first event.
        applyScheme()
    }

    /**
     * Copies every ThemeColorKeys key from source into target, and throws if source is missing any of them.
     */
    private fun copyRequiredValues(source: HashMap<String, Any>, target: HashMap<String, Any>) {
        // Keys already in target that are not in ThemeColorKeys stay as they are; a missing key
        // throws partway, after the earlier keys have been copied.
        ThemeColorKeys.getKeys().forEach { key ->
            val value = source.get(key)
            if (value == null) throw IllegalStateException("Required value was null.")
            target.set(key, value)
        }
    }

    /**
     * Blends scheme a into scheme b at phase t: colors through ColorUtil.interpolateColor, alphas
     * through MathUtil.mapRange over 0..1, while color and minorColor switch instead of blending.
     * With t = 0.4 they come from a, and with t = 0.5 from b.
     */
    private fun blendSchemes(a: HashMap<String, Any>, b: HashMap<String, Any>, output: HashMap<String, Any>, t: Float) {
        if (a["backgroundColor"] == null) {
            throw IllegalStateException("missing a.${"backgroundColor"}")
        }
        if (b["backgroundColor"] == null) {
            throw IllegalStateException("missing b.${"backgroundColor"}")
        }
        val acol = a["backgroundColor"] as Int
        val bcol = b["backgroundColor"] as Int
        output["backgroundColor"] = ColorUtil.interpolateColor(acol, bcol, t)
        // Only backgroundColor is checked for null; a missing dark color or alpha fails in the
        // cast instead.
        val adcol = a["darkBackgroundColor"] as Int
        val bdcol = b["darkBackgroundColor"] as Int
        output["darkBackgroundColor"] = ColorUtil.interpolateColor(adcol, bdcol, t)
        val bga = (a["backgroundAlpha"] as Float)
        val bgb = (b["backgroundAlpha"] as Float)
        output["backgroundAlpha"] = MathUtil.mapRange(t, 0f, 1f, bga, bgb)
        val dbga = (a["darkBackgroundAlpha"] as Float)
        val dbgb = (b["darkBackgroundAlpha"] as Float)
        output["darkBackgroundAlpha"] = MathUtil.mapRange(t, 0f, 1f, dbga, dbgb)
        output["color"] = (if (t < 0.5) a["color"] else b["color"]) ?: throw IllegalStateException("Required value was null.")
        output["minorColor"] = (if (t < 0.5) a["minorColor"] else b["minorColor"]) ?: throw IllegalStateException("Required value was null.")
    }

    private fun validate() {
        worker.invalidate()
    }

    private fun onValidate() {
        applyScheme()
    }

    /**
     * Throws if the landscape has no info yet.
     */
    private fun applyScheme() {
        val landscape = landscapeNest.landscape
        val info = landscape.info ?: throw IllegalStateException("Required value was null.")
        // A picture landscape whose default view does not want sky gets fillNightSky, which writes
        // only its own keys into outputScheme.
        if (info.manifest.type == "picture" && !info.getDefaultView().manifest.wantSky) {
            Log2.logInfo("no sky photo")
            fillNightSky(outputScheme)
            uiManager.properties = outputScheme
            uiManager.clearEventListeners()
            return
        }
        val sky = landscapeNest.context.weatherModel.sky
        val cloudsThis = sky.clouds.value
        val cloudsNext = sky.cloudsNext.value
        val cloudsTransition = sky.cloudsTransitionPhase
        // Phase 0 means no clouds transition, so the current clouds fill the output directly; any
        // other phase is the blend weight from the current clouds to the next ones.
        if (cloudsTransition == 0f) {
            fillCloudScheme(outputScheme, cloudsThis)
        } else {
            fillCloudScheme(cloudsScheme, cloudsThis)
            fillCloudScheme(cloudsNextScheme, cloudsNext)
            // Copies first so that every key blendSchemes does not write comes from the current
            // clouds scheme.
            copyRequiredValues(cloudsScheme, outputScheme)
            blendSchemes(cloudsScheme, cloudsNextScheme, outputScheme, cloudsTransition)
        }
        uiManager.properties = outputScheme
        uiManager.clearEventListeners()
    }

    /**
     * Three paths: overcast, sun below the horizon, and the day path, in which mostlyCloudy has
     * its own end. focusColor turns darker once the elevation is below -1.
     */
    private fun fillCloudScheme(scheme: HashMap<String, Any>, clouds: String?) {
        val sunMoonState = landscapeNest.context.astro.sunMoonState
        val elevation: Double = sunMoonState.sunPosition.elevation
        scheme["focusColor"] = if (elevation < -1) 0x1B3853 else 0x2B6794
        // The sky color, tinted and set to saturation 0.2, has its lightness times 0.85 clamped to
        // 0.25..0.45, with the dark variant 0.2 lower but at least 0.15. A tinted lightness of 0.6
        // gives 0.45 and 0.25; one of 0.2 gives 0.25 and 0.15.
        if (clouds == "overcast") {
            val skyColor = landscapeNest.context.weather.skyColor
            HslConverter.toHsl(skyColor, hsvColor)
            val skyLightness = hsvColor.lightness
            HslConverter.toHsl(ColorUtil.multiplyColors(0xACC3D6, skyColor), hsvColor)
            val cloudsColor = hsvColor
            cloudsColor.saturation = 0.2f
            val cloudsOpacity = cloudsColor.lightness
            var cloudsScale = cloudsOpacity * 0.85f
            if (cloudsScale > 0.45f) cloudsScale = 0.45f
            if (cloudsScale < 0.25f) cloudsScale = 0.25f
            cloudsColor.lightness = cloudsScale
            val bgColor = HslConverter.toRgb(cloudsColor)
            var darkColorScale = cloudsScale - 0.2f
            if (darkColorScale < 0.15f) darkColorScale = 0.15f
            cloudsColor.lightness = darkColorScale
            val dbgColor = HslConverter.toRgb(cloudsColor)
            copyRequiredValues(defaultScheme, scheme)
            scheme["backgroundColor"] = bgColor
            scheme["darkBackgroundColor"] = dbgColor
            scheme["darkBackgroundAlpha"] = 0.5f
            scheme["backgroundAlpha"] = 0.5f
            // At sky lightness above 0.75 the text alpha stays at defaultScheme's value; from 0.75
            // down toward 0.3 it is mapped toward the night alpha.
            if (skyLightness <= 0.75f) {
                scheme["alpha"] = MathUtil.mapRange(skyLightness, 0.75f, 0.3f, 1f, nightDefaults["alpha"] as Float)
            }
            return
        }
        // The scene's sky mask gradient supplies the base color: index 0 at night, and index 25
        // (255 * 0.1) in the day path.
        val palette = landscapeNest.landscape.getScene().getSkyMask()
        if (elevation < 0) {
            // offset is 0 at the horizon and 1 at -7 and below; at elevation -3.5 it is 0.5. It
            // weights the fixed greys against the sky-derived colors.
            val offset: Float = if (elevation > -7) ((elevation - 0f) / (-7)).toFloat() else 1f
            copyRequiredValues(nightDefaults, scheme)
            HslConverter.toHsl(palette.getGradientColor(0), hsvColor)
            // Background lightness is the gradient's lightness plus 0.27, the dark background 0.2
            // below that, with saturation capped at 0.6.
            val lightness = hsvColor.lightness + 0.27f
            hsvColor.lightness = lightness
            if (hsvColor.saturation > 0.6f) {
                hsvColor.saturation = 0.6f
            }
            var bgColor = HslConverter.toRgb(hsvColor)
            hsvColor.lightness = lightness - 0.2f
            var dbgColor = HslConverter.toRgb(hsvColor)
            if (elevation > -7) {
                bgColor = ColorUtil.interpolateColor(0x4C525A, bgColor, offset)
                dbgColor = ColorUtil.interpolateColor(0x3D4044, dbgColor, offset)
            }
            scheme["backgroundColor"] = bgColor
            scheme["darkBackgroundColor"] = dbgColor
            return
        }
        HslConverter.toHsl(palette.getGradientColor((255 * 0.1f).toInt()), hsvColor)
        copyRequiredValues(dayDefaults, scheme)
        var bgAlpha = dayDefaults["backgroundAlpha"] as Float
        // Clear skies use 0.45, partlyCloudy 0.80, and every other cloud state the day default.
        if (clouds == "clear") {
            bgAlpha = 0.45f
        } else if (clouds == "partlyCloudy") {
            bgAlpha = 0.80f
        }
        if (elevation < 9) {
            // f rises from 0 at elevation 9 towards 1 at elevation -7; elevations below 0 do not
            // reach here. At elevation 1, f = 0.5, so alpha = 1 - 0.4 * 0.5 = 0.8 and bgAlpha is scaled
            // by 0.7.
            val f = ((elevation - 9.0) / -16.0).toFloat()
            scheme["alpha"] = 1f - (1f - (nightDefaults["alpha"] as Float)) * f
            bgAlpha *= 1f - f * 0.6f
        }
        scheme["backgroundAlpha"] = bgAlpha
        // mostlyCloudy maps saturation from 0.4 at elevation 10 to 0.2 at 5, and sets lightness to
        // 0.8 times the gradient's. The dark lightness is 0.1 lower, clamped to 0.15..0.5: a
        // gradient lightness of 0.5 gives 0.4 and 0.3. Its own alphas replace bgAlpha, but the
        // text alpha set above stays.
        if (clouds == "mostlyCloudy") {
            val cloudsSatValue = MathUtil.mapRange(elevation.toFloat(), 10f, 5f, 0.4f, 0.2f)
            hsvColor.saturation = cloudsSatValue
            val lightness = hsvColor.lightness * 0.8f
            hsvColor.lightness = lightness
            val bgColor = HslConverter.toRgb(hsvColor)
            var darkLightness = lightness - 0.1f
            if (darkLightness < 0.15f) {
                darkLightness = 0.15f
            }
            if (darkLightness > 0.5f) {
                darkLightness = 0.5f
            }
            hsvColor.lightness = darkLightness
            val dbgColor = HslConverter.toRgb(hsvColor)
            val mostlyCloudyBgAlpha = MathUtil.mapRange(elevation.toFloat(), 5f, 2f, 0.8f, 0.6f)
            scheme["backgroundAlpha"] = mostlyCloudyBgAlpha
            scheme["darkBackgroundAlpha"] = mostlyCloudyBgAlpha
            scheme["backgroundColor"] = bgColor
            scheme["darkBackgroundColor"] = dbgColor
            return
        }
        // The remaining day states cap saturation at 0.5, put the dark background 0.15 lower in
        // lightness, and add 0.1 to both alphas. Clear at elevation 1 gives 0.45 * 0.7 + 0.1 =
        // 0.415.
        if (hsvColor.saturation > 0.5f) {
            hsvColor.saturation = 0.5f
        }
        val bgin = hsvColor.lightness
        val bg = HslConverter.toRgb(hsvColor)
        hsvColor.lightness = bgin - 0.15f
        val dbg = HslConverter.toRgb(hsvColor)
        scheme["backgroundColor"] = bg
        scheme["darkBackgroundColor"] = dbg
        scheme["backgroundAlpha"] = bgAlpha + 0.1f
        scheme["darkBackgroundAlpha"] = bgAlpha + 0.1f
    }

    /**
     * Fixed slate colors darken as the sun goes from the horizon to -7, toward lightness 0.15 and
     * 0.08. White text fades from alpha 0.9 to 0.5. minorColor and highlightColor are not written
     * here.
     */
    private fun fillNightSky(scheme: HashMap<String, Any>) {
        val sunMoonState = landscapeNest.context.astro.sunMoonState
        val elevation = sunMoonState.sunPosition.elevation
        val focus = if (elevation < -1) 0x1B3853 else 0x2B6794
        HslConverter.toHsl(0x4C5B6D, hsvColor)
        hsvColor.lightness = MathUtil.mapRange(elevation.toFloat(), 0f, -7f, hsvColor.lightness, 0.15f)
        val bgColor = HslConverter.toRgb(hsvColor)
        HslConverter.toHsl(0x35404D, hsvColor)
        hsvColor.lightness = MathUtil.mapRange(elevation.toFloat(), 0f, -7f, hsvColor.lightness, 0.08f)
        val dbgColor = HslConverter.toRgb(hsvColor)
        val fontShadeAlpha = MathUtil.mapRange(elevation.toFloat(), 0f, -7f, 0.9f, 0.5f)
        scheme["focusColor"] = focus
        scheme["backgroundAlpha"] = 0.95f
        scheme["darkBackgroundAlpha"] = 0.95f
        scheme["backgroundColor"] = bgColor
        scheme["darkBackgroundColor"] = dbgColor
        scheme["color"] = 0xFFFFFF
        scheme["alpha"] = fontShadeAlpha
    }

    companion object SchemeDefaults {
        /**
         * Base scheme for the overcast path. Its background alphas are 0.8 in dev builds with
         * banners off, and 0.6 otherwise.
         */
        fun createDefaults(): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                this["color"] = 0xFFFFFF
                this["alpha"] = 1.0f
                this["minorColor"] = 0xFFFFFF
                val defaultTransparency = if (AppBuildInfo.isDevMode() && !DebugFlags.bannersEnabled) 0.8f else 0.6f
                this["backgroundAlpha"] = defaultTransparency
                this["backgroundColor"] = 0xACB0B5
                this["darkBackgroundAlpha"] = defaultTransparency
                this["darkBackgroundColor"] = 0x8C9096
                this["highlightColor"] = 0x6A9343
            }

        }

        fun createOvercastDefaults(): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                this["color"] = 0xFFFFFF
                this["alpha"] = 1.0f
                this["minorColor"] = 0xFFFFFF
                val defaultTransparency = 0.6f
                this["backgroundAlpha"] = defaultTransparency
                this["backgroundColor"] = 0x4D6981
                this["darkBackgroundAlpha"] = defaultTransparency
                this["darkBackgroundColor"] = 0x555555
                this["highlightColor"] = 0x6A9343
            }

        }
    }

}

/*
 * Draws a bottom bar with two labels. The left label shows a social link or, for picture
 * landscapes, the photo author, and the right label names the weather forecast provider; a tap on
 * either label opens its URL on the main thread. doInit subscribes to location changes, landscape
 * swaps and landscape resets, builds both labels and picks the social link once. Each of those
 * events only calls invalidate, and onValidate then redoes colors, background and layout.
 * doDispose removes the location, landscape and left-label listeners.
 */
package app.copyright

import app.flags.AppBuildInfo
import app.landscape.ui2.TopCoverRenderable
import app.tablet.WeatherHomeView
import app.text2.FontStyle
import app.text2.TextFieldFactory
import app.ui4.BaseControl
import app.core.Clock
import app.core.Log2
import i18n.Strings
import kotlin.math.floor
import kotlin.random.Random
import landscape2.Landscape
import landscape2.LandscapeChangeEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.ui.IconLabel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.WeatherUtil

class CopyrightBar (screen: WeatherHomeView): BaseControl() {
    private var screen: WeatherHomeView = screen
    /**
     * Must be assigned before doInit, which uses it to create both text fields.
     */
    lateinit var fontStyle: FontStyle

    private var siteName: String? = null;
    private var siteUrl: String? = null;
    private var socialIcon: TextureBitmap? = null
    /**
     * Recomputed on each validation, and null when no link applies.
     */
    private var linkUrl: String? = null
    private lateinit var location: Location
    private lateinit var landscape: Landscape
    private lateinit var leftLabel: IconLabel
    private lateinit var providerLabel: IconLabel
    private var leftMargin = 0
    private var visible = true
    private lateinit var background: TopCoverRenderable

    /**
     * When the landscape is swapped, moves updateListener from the old landscape's reset signal to
     * the new one, so only resets of the current landscape trigger a relayout.
     */
    private val landscapeListener: (LandscapeChangeEvent) -> Unit =
        { event ->
            val landscape = screen.landscape
            event.fromLandscape?.resetSignal?.remove(updateListener)
            landscape.resetSignal.add(updateListener)
            this.landscape = landscape
            invalidate()

        }

    private val updateListener: () -> Unit = {
        invalidate()
    }


    private val locationListener: (Event) -> Unit = { invalidate() }

    private val leftMotionListener = object : ObjectEventListener<Any?> {
        fun onLeftMotion(e: PixiEvent) {
            // Acts only on an up event whose action is not 3 and that lands on the label.
            if (!(e.isUp && e.action != 3)) {
                return
            }
            if (!leftLabel.isHit) {
                return
            }
            val url = linkUrl
            if (url != null) {
                Clock.getMainThread().post {
                    AppBuildInfo.flags.openUrl(url)
                }
            }
        }
        override fun onEvent(p1 : Any?) {
            onLeftMotion(p1 as PixiEvent)
        }
    }

    override fun doInit() {
        location = screen.view.clientItemState.location
        location.onChange.subscribe(locationListener)
        val landscapeView = screen.landscapeController.nest
        landscape = landscapeView.landscape
        landscapeView.landscapeChanged.subscribe(landscapeListener)
        landscape.resetSignal.add(updateListener)
        // Pick a random social link to show in the left label
        val randomSource = Random.Default
        val r = randomSource.nextFloat()
        val isRussian = Strings.getLanguage(Strings.getLocale()) == "ru"
        var site = "skyline.example"
        var siteIcon: String? = null
        var siteUrl = "http://skyline.example?ref=android"
        if (isRussian && randomSource.nextFloat() < 0.5) {
            site = "Skyline"
            siteUrl = "http://vk.com/skyline"
            siteIcon = "vk-logo"
        } else if (r < 0.2 && !isRussian) {
            site = "Reddit/Sky"
            siteUrl = "https://www.reddit.com/r/Skyline"
        } else if (r < 0.4 && !isRussian) {
            site = "Instagram/Sky"
            siteUrl = if (isRussian) "http://instagram.com/skyline.ru" else "http://instagram.com/skyline"
        } else if (r < 0.6 && !isRussian) {
            site = "facebook/Sky"
            siteUrl = "http://facebook.com/skyline"
        } else if (r < 0.8 && !isRussian) {
            site = "Twitter/@Sky"
            siteUrl = "http://twitter.com/skyline"
        }
        this.siteName = site
        this.siteUrl = siteUrl
        // Only the Russian branch sets an icon name, so every other choice leaves socialIcon null.
        this.socialIcon = if (siteIcon != null) app.scene.WeatherStage.instance.uiAtlas.getImage(siteIcon) else null
        val scale = requireStage().uiManager.scale
        leftMargin = (4 * scale).toInt()
        val leftLabelTextField = TextFieldFactory.createTextField(fontStyle)
        leftLabel = IconLabel(icon = null, textField = leftLabelTextField)
        this.addChild(leftLabel)
        leftLabel.isInteractive = true
        leftLabel.name = "socialLink"
        leftLabel.buttonMode = true
        val lineHeight = 44;
        // At a scale of 2.5, leftMargin is 10 and the content height is 110.
        leftLabel.contentHeight = lineHeight * scale
        leftLabel.onMotion.addListener(leftMotionListener)
        if (AppBuildInfo.flags.isTouchDevice()) {
            leftLabel.setHitPaddingX(12 * scale)
        }
        val providerLabelTextField = TextFieldFactory.createTextField(fontStyle)
        providerLabel = IconLabel(icon = null, textField = providerLabelTextField)
        this.addChild(providerLabel)
        providerLabel.isInteractive = true
        providerLabel.buttonMode = true
        providerLabel.contentHeight = lineHeight * scale
        if (AppBuildInfo.flags.isTouchDevice()) {
            providerLabel.setHitPaddingEdge(12 * scale)
        }
        // The listener is attached while isInteractive is already true, and updateProviderLabel
        // removes it on the first validation if the forecast has no link URL.
        providerLabel.onMotion.addListener(providerMotionListener)
        updateLabelColors()
    }

    override fun onValidate() {
        updateLabelColors()

        // The background is inserted once, at index 0, so it draws behind both labels, and is then
        // stretched to the bar's full size on each pass.
        if (background.parent == null) {
            addChildAt(background, 0)
        }
        background.x = 0f
        background.y = 0f
        background.setSize((getWidth()).toInt(), (getHeight()).toInt())
        val scale = requireStage().uiManager.scale
        val paddingY = (0 * scale)
        var siteName: String? = this.siteName
        // Starts from the chosen social URL on each pass, so a link cleared for an earlier
        // landscape does not stay cleared.
        linkUrl = siteUrl
        val view = screen
        val landscape = view.landscape
        val landscapeInfo = landscape.info
        // Validation cannot go on without landscape info, so it fails and puts the landscape's
        // state in the message.
        if (landscapeInfo == null) {
            throw RuntimeException("landscapeInfo is null, landscape=" + landscape + ", landscape.isDisposed()=" + landscape.isDisposed + ", landscape.isInitialised()=" + landscape.isInitialized())
        }
        // A picture landscape with a known photo author shows the author and links to the photo
        // page. That link is dropped for two photo hosts, matched by substring, when the account
        // is estimated as Russian or the YoModel device flag is set.
        if (landscapeInfo.manifest.type == "picture") {
            val lv = landscape.getScene().viewInfo
            val manifest = lv.manifest

            val author = manifest.photoAuthor
            if (author != null) {
                this.linkUrl = manifest.photoUrl
                if (this.linkUrl != null && (this.linkUrl!!.contains("pixabay") || this.linkUrl!!.contains("pexels"))) {
                    if (YoModel.licenseManager.isRussiaAccountEstimation || YoModel.isSberDevice) {
                        this.linkUrl = null
                    }
                }
                siteName = author
            }
        }
        // This device flag removes any link, social or photo, while the label text stays.
        if (YoModel.isSberDevice) {
            this.linkUrl = null
        }
        leftLabel.text = siteName
        leftLabel.setIcon(socialIcon)
        if (socialIcon != null) {
            leftLabel.setSpacing(4 * scale)
        }
        leftLabel.revalidate()
        leftLabel.x = floor(leftMargin.toDouble()).toFloat()
        // Both labels sit on the bottom edge, with y equal to the height minus the label height,
        // floored to a whole pixel.
        leftLabel.y = floor((getHeight() + paddingY - leftLabel.getHeight()).toDouble()).toFloat()
        updateProviderLabel()
        providerLabel.revalidate()
        // Right-aligned from layoutWidth, with the same margin as the left label.
        providerLabel.x = floor(((layoutWidth - providerLabel.getWidth() - leftMargin)).toDouble()).toFloat()
        providerLabel.y = floor((paddingY + getHeight() - providerLabel.getHeight()).toDouble()).toFloat()
    }

    private fun updateProviderLabel() {
        val uiManager = requireStage().uiManager
        val density = uiManager.scale
        // A forecast with no recorded long-term provider is shown under the id default.
        val providerId = location.weather.forecast.lastResponseLongtermProviderId ?: "default"
        val name = WeatherUtil.formatForecastProvider(providerId)
        providerLabel.text = name
        val weatherLink = location.weather.forecast.weatherLink
        val interactive = (weatherLink?.getUrl() != null)
        // The listener and interactive flags change only when interactivity flips, which keeps the
        // listener from being added twice.
        if (providerLabel.isInteractive != interactive) {
            if (interactive) {
                providerLabel.onMotion.addListener(providerMotionListener)
            } else {
                providerLabel.onMotion.removeListener(providerMotionListener)
            }
            providerLabel.isInteractive = interactive
            providerLabel.buttonMode = interactive
            providerLabel.contentHeight = 44 * density
            val color = getLabelColor()
            providerLabel.setMultColor(color)
        }

    }

    private fun updateLabelColors() {
        val color = getLabelColor()
        leftLabel.setMultColor(color)
        providerLabel.setMultColor(color)
    }

    /**
     * Returns the background's vertical factor while the background is shown, and 1 when it is
     * hidden.
     */
    fun getScale3(): Float {
        return if (visible) background.getFactorY() else 1f
    }

    fun setBackgroundVisible(value: Boolean) {
        val changed = visible != value
        visible = value
        // Returns early when the value is unchanged, so repeated calls do not invalidate.
        if (!changed) {
            return
        }
        if (value) {
            // When shown, the factors are 0.65 and 1 - 0.65 = 0.35; when hidden, both are zero.
            background.factors[0] = 0.65f
            background.factors[1] = 1 - background.factors[0]
        } else {
            background.factors[0] = 0f
            background.factors[1] = 0f
        }
        invalidate()
    }

    private fun getLabelColor(): Int {
        val labelColor0 = 0xa0a0a0
        // With the background shown, labels are always 0xcccccc; without it, free licenses get
        // 0xa0a0a0 and all others get 0x505050.
        val labelColor1 = if (YoModel.licenseManager.isFree()) labelColor0 else 0x505050
        return if (visible) 0xcccccc else labelColor1
    }

    override fun getStyleName(): String = "CopyrightBar"

    private val providerMotionListener = object : ObjectEventListener<Any?> {
        fun onProviderMotion(event: PixiEvent) {
            if (!(event.isUp && event.action != 3)) {
                return
            }
            if (!providerLabel.isHit) {
                return
            }
            // The URL is read when the tap happens, so it follows the latest forecast; a link
            // without a URL is logged and ignored.
            val url: String?
            val location = this@CopyrightBar.location
            val weatherLink = location.weather.forecast.weatherLink
            if (weatherLink == null) {
                return
            }
            url = weatherLink.url
            if (url == null) {
                Log2.error("url missing")
                return
            }
            Clock.getMainThread().submit {
                AppBuildInfo.flags.openUrl(url)
            }
        }

        override fun onEvent(p1: Any?) {
            onProviderMotion(p1 as PixiEvent)
        }
    }

    override fun doDispose() {
        screen.landscapeController.nest.landscapeChanged.unsubscribe(landscapeListener)
        leftLabel.onMotion.removeListener(leftMotionListener)
        location.onChange.unsubscribe(locationListener)
        landscape.resetSignal.remove(updateListener)
    }

    /**
     * Creates the background cover during construction, before any validation or getScale3 call
     * can read it.
     */
    init {
        visible = true
        val c = TopCoverRenderable()
        c.direction = 3
        background = c
    }

}

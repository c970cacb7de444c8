/*
 * Points the user at the landscape button with a collection tooltip, then opens the landscape
 * picker when the tooltip's action fires, passing scroll and discovery options as extras. Launch
 * starts a 10000 ms timer and builds the tooltip on the GL thread. Completion comes from three
 * places: the button listener when state 1 is reported, the picker's finish callback, or a stop
 * request. Each posted step checks isFinalized first, because it may run after the guide has
 * already ended. The companion decides whether to show the guide at all and advances a shared
 * remind counter.
 */
package app.guide2

import app.header.CollectionGuide
import app.telemetry.Analytics
import app.core.Clock
import app.core.Log2
import i18n.Strings
import math.MathUtil
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.ui.PritaVanResult

class LandscapeDiscoveryGuide(host: GuideController) : TimerGuide(host) {
    /**
     * Fired with a null payload just before the picker opens, for listeners reached through
     * chgEvent.
     */
    private val changeEvent = EventDispatcher()
    var scrollToMiddle = false
    private var galleryAndCameraButtonsDiscovery = false

    /**
     * Copied into the tooltip's state in showCollection, so it must be set before launch to take
     * effect.
     */
    var mode = 2

    /**
     * Set once the tooltip is shown. onStopRequested closes it when present and otherwise
     * completes directly.
     */
    private var collectionGuide: CollectionGuide? = null

    var landscapeSelected = false

    var title: String? = Strings.get("Landscape collection")
        /**
         * Text to display over the Landscape button to describe the functionality.
         */
        set (value) {
            field = value
        }


    /**
     * ID of the landscape to select in the organizer.
     */
    var scrollToLandscape: String? = null

    /**
     * Removes itself on the first event, so only one button event per tooltip is handled. State 1
     * marks a selection and completes the guide on the next clock tick, unless it is already
     * finalized.
     */
    private val landscapeListener = object : ObjectEventListener<CollectionGuide.ButtonGuideEvent> {
        override fun onEvent(event: CollectionGuide.ButtonGuideEvent) {
            event.controller.dispatcher.remove(this)
            landscapeSelected = event.state == 1
            if (landscapeSelected) {
                Clock.instance.post {
                    if (isFinalized) return@post
                    complete()
                }
            }
        }
    }

    companion object {
        /**
         * Returns false once the button was tapped or any landscape was chosen. Otherwise it asks
         * MathUtil.shouldRemind about the stored counter. A false answer bumps the counter, for
         * example from 3 to 4, and still returns false, so reading this property writes options.
         */
        val shouldShow: Boolean
            /**
             * Checks if the guide should be shown.
             */
            get() {
                if (GeneralOptions.wasLandscapeButtonTapped) return false
                val selected = GeneralOptions.wasAnyLandscapeSelected
                if (selected) return false
                if (!MathUtil.shouldRemind(GeneralOptions.landscapeDiscoveryGuideRemindCounter)) {
                    GeneralOptions.landscapeDiscoveryGuideRemindCounter = GeneralOptions.landscapeDiscoveryGuideRemindCounter + 1
                    return false
                }
                return true
            }
    }


    val chgEvent: EventDispatcher
        get() = changeEvent


    private fun showCollection() {
        // The callback runs when the tooltip's action fires. It completes instead of opening the
        // picker if the guide was finalized meanwhile or model2 is stopped. Otherwise it cancels
        // the launch timer before opening the picker.
        val guide = CollectionGuide(root.landscapeButton, {
            Clock.instance.post {
                if (isFinalized) {
                    complete()
                    return@post
                }
                cancelTimer()
                if (model2.isStopped) {
                    complete()
                    return@post
                }
                openPritaVan()
            }
        })
        // A null title gives an empty label instead of failing.
        guide.setLabelText(title ?: "")
        guide.state = mode
        guide.dispatcher.add(this.landscapeListener)
        guide.show()

        collectionGuide = guide
    }

    /**
     * Puts the landscape id in the extras only when set, the middle-scroll flag always, and the
     * discovery flag only when true. The change event and an analytics action go out before the
     * picker opens, with onPritaVanFinish as its callback.
     */
    private fun openPritaVan() {
        val unsafe = HashMap<String, Any>()
        val scrollToLandscape = scrollToLandscape
        if (scrollToLandscape != null) unsafe.put("extra_scroll_to_landscape", scrollToLandscape)
        unsafe.put("extra_scroll_to_middle", scrollToMiddle)
        if (galleryAndCameraButtonsDiscovery) unsafe.put("extra_gallery_and_camera_buttons_discovery", true)
        changeEvent.dispatch(null)
        val breadcrumb = HashMap<String, Any>()
        breadcrumb.put("name", "landscape_discovery_guide_open_landscape")
        Analytics.logEvent("action", breadcrumb)
        this.model2.openPritaVan(null, unsafe, ::onPritaVanFinish)
    }

    /**
     * A result flagged as gallery-and-camera discovery counts as a selection only when this guide
     * asked for that discovery. The guide completes only while still active; otherwise the result
     * changes nothing beyond landscapeSelected.
     */
    private fun onPritaVanFinish(result: PritaVanResult) {
        val stopped = !result.isGalleryAndCameraButtonsDiscovery
        if (this.galleryAndCameraButtonsDiscovery && !stopped) {
            this.landscapeSelected = true
        }
        if (isActive) {
            complete()
            return
        }
    }

    override fun onLaunch() {
        Log2.i("LandscapesDiscoveryGuide.launch()")
        // Starts the inherited timer at 10000 ms before the tooltip exists, because the tooltip is
        // built later on the GL thread.
        restartTimer(10000)
        this.model2.glThreadController.post {
            if (isFinalized) return@post
            showCollection()
        }
    }

    override fun onStart() {
        super.onStart()
        // Count a reminder only when the guide stayed visible for more than 5 seconds
        if (isLaunched && Clock.now() - launchTimestamp > 5000) {
            // For example, launched at 1000 and started at 7000 gives 6000, which is over 5000, so
            // the counter goes up; started at 5500 it does not.
            GeneralOptions.landscapeDiscoveryGuideRemindCounter = GeneralOptions.landscapeDiscoveryGuideRemindCounter + 1
        }
    }

    /**
     * Runs on the GL thread, where the tooltip is handled. With a tooltip shown, the request only
     * closes it; without one, completion is posted to the clock.
     */
    override fun onStopRequested() {
        this.model2.glThreadController.post {
            if (this.isFinalized) return@post
            val guide = collectionGuide
            if (guide != null) guide.close()
            else Clock.instance.post {
                complete()
            }
        }

    }


    /**
     * Must be set before the picker opens, because it decides both the extra sent in openPritaVan
     * and how onPritaVanFinish reads the result.
     */
    fun setGalleryAndCameraButtonsDiscoveryFlag(value: Boolean) {
        this.galleryAndCameraButtonsDiscovery = value
    }

}

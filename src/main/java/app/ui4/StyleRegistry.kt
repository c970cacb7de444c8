package app.ui4

import app.text2.FontStyle

/**
 * Keeps a style handler for each control class name (or family name) and applies it to controls.
 * Subclasses create their styles in [createStyles].
 */
abstract class StyleRegistry() {
    lateinit var smallFontStyle: FontStyle
    lateinit var mediumFontStyle: FontStyle
    lateinit var largeFontStyle: FontStyle
    lateinit var ampmFontStyle: FontStyle
    lateinit var smallTimeFontStyle: FontStyle
    lateinit var hugeFontStyle: FontStyle

    /** The style plain text labels are made in: the medium one. */
    val textFontStyle: FontStyle
        get() = mediumFontStyle

    abstract class ControlHandler {
        abstract fun apply(control: BaseControl)
    }

    // if there is no child - the ControlHandler is applied to all the Controls with the specified handler name
    // otherwise, the ControlHandler is applied to every control with the specified handler name, and the specified instance name
    private inner class ControlHandlerGroup {
        /**
         * The handler is the fallback used when no name-specific entry matches.
         */
        var handler: ControlHandler? = null
        var handlerMap: HashMap<String, ControlHandler>? = null
    }

    private val handlers = HashMap<String, ControlHandlerGroup>()

    /**
     * Register a handler to be applied to control. The handler is applied when control is initialized.
     * @param handler a handler with style assignment routines to apply on an control instance.
     * @param className class name of the control, or a family name.
     * @param name optional instance name of the control for granular control.
     */
    fun registerHandler(handler: ControlHandler, className: String, name: String? = null) {
        // Registering again for the same className and name replaces the earlier handler.
        var handlerGroup = handlers[className]
        if (handlerGroup == null) {
            handlerGroup = ControlHandlerGroup()
            handlers[className] = handlerGroup
        }
        if (name != null) {
            if (handlerGroup.handlerMap == null) handlerGroup.handlerMap = HashMap<String, ControlHandler>()
            handlerGroup.handlerMap!![name] = handler
        } else {
            handlerGroup.handler = handler
        }
    }

    fun reset() {
        // Handlers are cleared before createStyles, so every registration has to be made again
        // inside createStyles.
        handlers.clear()
        createStyles()
    }

    protected abstract fun createStyles()

    /**
     * Main function to apply certain handler to it's registered control.
     * @param control UI instance to be styled.
     */
    fun applyHandlers(control: BaseControl) {
        // A control without a styleName is left unstyled.
        val styleName = control.getStyleName() ?: return
        var handler: ControlHandler? = null
        val handlerGroup = handlers[styleName]
        if (handlerGroup != null) {
            val controlName = control.name
            if (controlName != null) {
                // A handler registered for the instance name takes priority; the class-wide
                // handler applies only when no name entry matches or the control has no name.
                handler = handlerGroup.handlerMap?.get(controlName)
            }
            if (handler == null) {
                handler = handlerGroup.handler
            }
        }
        handler?.apply(control)
    }
}

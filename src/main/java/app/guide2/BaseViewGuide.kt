/*
 * Builds a native dialog on first access and routes its negative, positive and dismiss callbacks
 * to the subclass's new, open and dismiss handlers. On launch the dialog is refreshed, and on
 * start its onFinish is called.
 */
package app.guide2

import promo.BaseDialog
import i18n.Strings

abstract class BaseViewGuide(host: GuideController) : TimerGuide(host) {

    private val lazyView: BaseDialog by lazy {
        val view = host.win.nativeUi.createDialog()
        view.onNegative = { this.onNewClicked() }
        view.onPositive = { this.onOpenClicked() }
        view.onDismiss = { this.onDismissClicked() }
        view
    }

    val view: BaseDialog
        get() {
            return lazyView
        }

    /**
     * Runs before any subclass init, so subclasses that set title or okText afterwards replace
     * these defaults.
     */
    init {
        this.view.title = Strings.get("New")
        this.view.okText = Strings.get("Try")
    }

    override fun onLaunch() {
        this.view.refresh()
    }

    override fun onStart() {
        super.onStart()
        view.onFinish()
    }

    abstract fun onOpenClicked()
    protected abstract fun onDismissClicked()
    protected abstract fun onNewClicked()
}

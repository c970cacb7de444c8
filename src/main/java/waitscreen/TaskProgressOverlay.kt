/*
 * Wait-screen overlay that shows the current task's label above a progress bar and keeps both in
 * sync through the task's signals. attach subscribes the listeners to screen.getTask() and
 * refreshes the view, detach unsubscribes them, and setTask moves them when the screen's task
 * changes. Only the progress listener follows a task change while detached; the label listener is
 * kept on a task only while attached. Subclasses react through the onAttached, onDetached and
 * onTaskChanged hooks.
 */
package waitscreen

import app.log3.AppLog
import i18n.Strings
import app.text2.TextField
import app.text2.TextFieldFactory
import app.ui3.ContainerPart
import app.ui4.ProgressBar
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task2
import kotlin.math.floor

abstract class TaskProgressOverlay(
    protected val screen: WaitScreen,
) : ContainerPart() {
    var isAttached = false
        private set
    val changeSignal = EventDispatcher()
    var isReady = true
        private set
    /**
     * This label is shown when there is no task or when the task's label is null.
     */
    private var defaultLabel: String = Strings.localize("Please wait...")

    protected val labelView: TextField
    protected val progressBar: ProgressBar

    private val progressListener: ObjectEventListener<Any?>
    private val labelListener: ObjectEventListener<Any?>

    init {
        val fontStyle = screen.requireStage().uiManager.requireRoot().mediumFontStyle

        labelView = TextFieldFactory.createTextField(fontStyle)
        labelView.alpha = 0.7f
        addChild(labelView)

        progressBar = ProgressBar()
        progressBar.setFillColor(0x498cc9)
        progressBar.setTrackColor(0x1f5d94)
        progressBar.setProgress(0f)
        addChild(progressBar)

        isInteractive = true

        progressListener = ObjectEventListener<Any?> { updateProgress() }
        labelListener = ObjectEventListener<Any?> {
            updateLabel()
            layoutLabel()
        }
    }

    /**
     * Subscribes to the current task's signals and refreshes label and progress.
     */
    fun attach() {
        // onAttached runs before isAttached turns true, so subclass hooks still see the overlay as
        // not attached.
        if (isAttached) throw IllegalStateException("Already attached")
        onAttached()
        isAttached = true

        screen.getTask()?.let { task ->
            task.onProgressSignal.add(progressListener)
            task.onLabelChangeSignal.add(labelListener)
        }
        updateLabel()
        updateProgress()
        enqueueRender()
    }

    fun detach() {
        // Calling detach twice does nothing. The flag is cleared before onDetached runs.
        if (!isAttached) return
        isAttached = false
        onDetached()
        screen.getTask()?.let { task ->
            task.onProgressSignal.remove(progressListener)
            task.onLabelChangeSignal.remove(labelListener)
        }
    }

    /**
     * Hook for subclasses to add their components on attach; does nothing by default.
     */
    protected open fun onAttached() = Unit

    protected open fun onDetached() = Unit

    protected open fun onTaskChanged(newTask: Task2?, oldTask: Task2?) = Unit

    /**
     * The progress listener is moved to the new task here. The label listener is moved too while
     * attached.
     */
    fun setTask(newTask: Task2?, oldTask: Task2?) {
        oldTask?.onProgressSignal?.remove(progressListener)
        newTask?.onProgressSignal?.add(progressListener)
        oldTask?.onLabelChangeSignal?.remove(labelListener)
        if (isAttached) newTask?.onLabelChangeSignal?.add(labelListener)
        updateProgress()
        enqueueRender()
        onTaskChanged(newTask, oldTask)
    }

    fun setDefaultLabel(label: String) {
        defaultLabel = label
    }

    protected fun layoutLabel() {
        // The overlay must be on a stage; otherwise checkNotNull throws IllegalStateException.
        val density = checkNotNull(stage).uiManager.scale
        val label = labelView
        val x = floor(width / 2f - label.width / 2f)
        // Centres the label horizontally and puts its bottom 8 density-scaled units above the bar,
        // floored to whole pixels. For example, a width of 400 and a label of 120 give x = 140.
        val y = floor(progressBar.y - 8 * density - label.height)
        label.x = x
        label.y = y
    }

    private fun updateLabel() {
        labelView.text = screen.getTask()?.label ?: defaultLabel
    }

    private fun updateProgress() {
        val task = screen.getTask()
        // A totalUnits of 0 hides the bar and returns early, so the division below never divides
        // by zero.
        val visible = task != null && task.totalUnits != 0
        progressBar.isVisible = visible
        if (!visible) return

        var units = checkNotNull(task).units.toFloat()
        // Units beyond the total are clamped, with a warning, except when totalUnits is -1. For
        // example, 12 units of 10 become 10, which is 100%.
        if (units > task.totalUnits && task.totalUnits != -1) {
            AppLog.warn("units > totalUnits, units=$units, totalUnits=${task.totalUnits}, task=$task")
            units = task.totalUnits.toFloat()
        }
        // For example, 3 of 4 units gives 0.75, which is set as 75 percent.
        val v = units / task.totalUnits
        progressBar.setPercent(v * 100)
    }
}

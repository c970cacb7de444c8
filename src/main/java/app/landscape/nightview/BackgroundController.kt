package app.landscape.nightview

import landscape2.Landscape
import rs.lib.mp.task.TaskEvent
import app.water.WaterLoadTask

// Forwards an options change to the controller.
internal class OptionsChangeRef(
    @JvmField val receiver: Any
) : Function1<Any, Unit> {
    /**
     * Throws ClassCastException if the receiver is not a BackgroundController.
     */
    override fun invoke(event: Any) {
        (receiver as LandscapeView).updateWaterLayer(event)
    }
}

// Forwards an options change to the controller.
internal class OptionsChangeRef2(
    @JvmField val receiver: Any
) : Function1<Any, Unit> {
    override fun invoke(event: Any) {
        (receiver as LandscapeView).updateWaterLayer(event)
    }
}

// Hands the finished load task's result over to the landscape view.
internal class TaskFinishHandler(
    @JvmField val landscapeView: LandscapeView,
    @JvmField val waterLoadTask: WaterLoadTask
) : Function1<TaskEvent, Unit> {
    override fun invoke(e: TaskEvent) {
        // The viewport is set before the layers are attached. The sky layer is created only if
        // missing.
        landscapeView.waterLayer = waterLoadTask.waterLayer
        if (landscapeView.skyLayer2 == null) landscapeView.createSkyLayer()
        val waterLayer = landscapeView.waterLayer
        if (waterLayer != null) landscapeView.attachWaterLayer(waterLayer)
        // The task is cleared last, after its layers are attached.
        landscapeView.waterLoadTask = null
    }
}

// Adds the event's task to the landscape.
internal class TaskForwarder(
    @JvmField val landscape: Landscape
) : Function1<TaskEvent, Unit> {
    /**
     * Lets the landscape track each task that this handler is given.
     */
    override fun invoke(e: TaskEvent) {
        val task = e.task
        landscape.addTask(task)
    }
}

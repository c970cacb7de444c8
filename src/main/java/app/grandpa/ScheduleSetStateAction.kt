package app.grandpa

// Posts a switch of the scene to state 3 onto the scene's thread controller.
internal class ScheduleSetStateAction(private val scene: GrandpaSwimmingActor) : () -> Unit {
    /**
     * The state change is posted to the thread controller rather than applied inside this call.
     */
    override fun invoke() {
        scene.landscapeView.landscape.threadController.post { scene.setState2(3, 0) }
    }
}

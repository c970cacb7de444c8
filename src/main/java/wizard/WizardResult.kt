package wizard

/**
 * How the user left a wizard: [Action.DONE] goes on with what the wizard made, [Action.BACK]
 * returns to the step before it.
 */
class WizardResult(val action: Action) {
    enum class Action {
        DONE,
        BACK,
    }
}

package app.valdero

/**
 * The steps of the landscape editor, in order; each has a stable id for intents and saved state.
 */
enum class EditStep(private val id: String) {
    ROTATE("rotate"),
    SKY_EDITOR("skyEditor"),
    OUTLINE("outline"),
    PROPERTIES("properties");

    fun getId(): String {
        return id
    }
}

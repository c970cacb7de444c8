package app.mood

/**
 * Names of the grandpa skeleton's mood animations, in the skeleton's "group/name" form. The home
 * scenes pick one of them by mood and fall back to the plain "home_in" and "home_out" ones when
 * the skeleton lacks it.
 */
object MoodAnimations {
    /**
     * Home-in animations: [0] the scene entrance (the door plays "open_home_in_scene"), [1] the
     * plain entrance and [2] its fallback (the door plays "open_home_in"), [3] and [4] the happy
     * and sad entrances, [5] the entrance with the pig (the door plays "open_scene_pig2").
     */
    @JvmField
    val SCENE_ANIMS = arrayOf(
        "home_in/scene",
        "home_in/direct",
        "home_in/default",
        "home_in/happy",
        "home_in/sad",
        "home_in/scene_pig",
    )

    /** Home-out animations by mood stage: [0] happy, [1] sad, [2] calm. */
    @JvmField
    val STATE_ANIMS = arrayOf(
        "home_out/happy",
        "home_out/sad",
        "home_out/default",
    )

    /** Idle poses that keep the hands at rest. */
    @JvmField
    val idleAnimations = arrayOf(
        "idle/default",
        "idle/happy",
        "idle/sad",
    )

    /**
     * Head poses on track 3: [1] looks forward and sits between the others; [3] is reached only
     * through [2].
     */
    @JvmField
    val headAnimations = arrayOf(
        "tracks/head/left",
        "tracks/head/forward",
        "tracks/head/right",
        "tracks/head/right_far",
    )

    /** Slots whose colour follows the warm or cold skin. */
    @JvmField
    val SLOTS = arrayOf(
        "head",
        "face",
        "hand_l",
        "hand_r",
    )
}

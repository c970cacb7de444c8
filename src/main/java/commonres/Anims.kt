package commonres

import yo.app.R

/** Animation resources shared by the screens. */
object Anims {
    @JvmField
    val exitAnimation = R.anim.exit_animation
}

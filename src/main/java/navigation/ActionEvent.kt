package navigation

import android.os.Bundle

/**
 * A request from a controller to its screen, told apart by id, with optional arguments.
 */
class ActionEvent @JvmOverloads constructor(val id: Int, val args: Bundle? = null)

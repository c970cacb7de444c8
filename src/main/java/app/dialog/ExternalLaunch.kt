package app.dialog

import app.util2.ArgsBundle

/**
 * An activity that a card asks its fragment to start for a result: the address it opens, the
 * extras it is given and the request code its result comes back under.
 */
class ExternalLaunch(
    val url: String,
    val args: ArgsBundle?,
    val requestCode: Int,
)

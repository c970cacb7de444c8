package uimodel

import app.util2.ArgsBundle

/** How a screen finishes: the result code, the extras to return, and an optional uri. */
class ActivityResult(val code: Int, val args: ArgsBundle, val uri: String?)

// Stand-in for Firebase Dynamic Links' short link result, which can't be had here: written from
// the project's callers (app.debug.ShareController). No request ever succeeds, so no instance is
// made.
package com.google.firebase.dynamiclinks

import android.net.Uri

interface ShortDynamicLink {
    val shortLink: Uri?
    val previewLink: Uri?
}

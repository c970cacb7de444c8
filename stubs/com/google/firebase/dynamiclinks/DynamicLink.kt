// Stand-in for Firebase Dynamic Links' link description, which can't be had here: written from
// the project's callers (app.debug.ShareController). The builder keeps what it is given; building
// a short link fails, as no link service is reachable.
package com.google.firebase.dynamiclinks

import android.net.Uri
import com.google.android.gms.tasks.Task

class DynamicLink private constructor() {
    class Builder internal constructor() {
        var link: Uri? = null
            private set
        var domainUriPrefix: String? = null
            private set

        fun setLink(link: Uri): Builder = apply { this.link = link }

        fun setDomainUriPrefix(prefix: String): Builder = apply { domainUriPrefix = prefix }

        fun setAndroidParameters(parameters: AndroidParameters): Builder = this

        fun setIosParameters(parameters: IosParameters): Builder = this

        fun buildShortDynamicLink(suffix: Int): Task<ShortDynamicLink> = noLinkService()
    }

    class AndroidParameters private constructor(val minimumVersion: Int) {
        class Builder {
            private var minimumVersion = 0

            fun setMinimumVersion(version: Int): Builder = apply { minimumVersion = version }

            fun build(): AndroidParameters = AndroidParameters(minimumVersion)
        }
    }

    class IosParameters private constructor(val bundleId: String) {
        class Builder(private val bundleId: String) {
            fun build(): IosParameters = IosParameters(bundleId)
        }
    }
}

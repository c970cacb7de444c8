/*
 * Function object that creates a fresh ApplicationModel for Host.application on each call.
 */
package app.startup

import appmodel.ApplicationModel

internal object ApplicationModelFactory : () -> ApplicationModel {
    override fun invoke(): ApplicationModel {
        return ApplicationModel(Host.application)
    }
}

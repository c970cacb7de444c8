// Stand-in for the App Center analytics service class (the SDK is not available to this build);
// StartupTasks only names it as a service to start.
package com.microsoft.appcenter.analytics

class Analytics private constructor()

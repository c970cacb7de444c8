// Stand-in for the App Center crash reporting service class (the SDK is not available to this
// build); StartupTasks only names it as a service to start.
package com.microsoft.appcenter.crashes

class Crashes private constructor()

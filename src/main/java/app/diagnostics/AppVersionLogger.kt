package app.diagnostics

import android.content.Context
import android.os.Build
import app.core.Log2

/** Logs the app's version and the device it runs on, for debug sessions. */
object AppVersionLogger {
    @JvmStatic
    fun log(context: Context) {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        val code = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
        Log2.info("app version=${info.versionName} ($code), android=${Build.VERSION.RELEASE} (sdk ${Build.VERSION.SDK_INT}), device=${Build.MANUFACTURER} ${Build.MODEL}")
    }
}

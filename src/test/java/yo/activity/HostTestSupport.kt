package yo.activity

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.android.BundleMapper
import app.core.ActivityProvider
import app.core.ReadyCallback
import app.pritavan.LandscapeItem
import app.render.AndroidPixiRenderer
import app.startup.Host
import com.google.android.gms.common.GooglePlayServicesUtilLight
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import pritavan.LandscapeBundleFactory
import rs.lib.mp.thread.AndroidThreadController
import rs.lib.mp.thread.ThreadControllerRegistry
import yo.app.R
import yo.wallpaper.PixiRendererFactory
import yo.host.ui.landscape.card.LandscapeCardActivity

/** The host loads on background threads too: idles the main looper until [done] or 60 s pass. */
fun idleUntil(done: () -> Boolean) = idleUntil(60_000, 0, 10, done)

/** Starts the host as a screen opened from the running app finds it (through its startup gate) and idles until it has loaded. */
fun loadHost() {
    Host.startupGate.whenReady(ReadyCallback {})
    idleUntil { Host.isHostLoaded() }
}

/**
 * Google Play services and the Play Store are installed, as on a device that has them: signed with the
 * certificate the Play services library checks first, so its availability check (the maps') passes.
 */
fun installPlayServices() {
    val certificates = Class.forName("com.google.android.gms.common.zzm").getDeclaredField("zza").apply { isAccessible = true }.get(null) as Array<*>
    val bytes = Class.forName("com.google.android.gms.common.zzj").getDeclaredMethod("zzd").apply { isAccessible = true }
        .invoke(certificates[0]) as IObjectWrapper
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    for (name in listOf(GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_PACKAGE, GooglePlayServicesUtilLight.GOOGLE_PLAY_STORE_PACKAGE)) {
        packageManager.installPackage(PackageInfo().apply {
            packageName = name
            versionCode = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE
            signatures = arrayOf(Signature(ObjectWrapper.unwrap(bytes) as ByteArray))
            applicationInfo = ApplicationInfo().apply { packageName = name; flags = ApplicationInfo.FLAG_SYSTEM }
        })
    }
}

/** What the start of the program sets up where no host runs: the application context and the main thread's controller. */
fun setUpMainThread() {
    ActivityProvider.application = RuntimeEnvironment.getApplication()
    ThreadControllerRegistry.mainThreadController = AndroidThreadController(Handler(Looper.getMainLooper()))
}

/** A renderer for display objects made on the test thread, which stands for the GL thread. */
fun rendererOnTestThread(): AndroidPixiRenderer {
    setUpMainThread()
    ThreadControllerRegistry.registerController(ThreadControllerRegistry.mainThreadController, Thread.currentThread())
    val renderer = AndroidPixiRenderer("app", GLSurfaceView(ApplicationProvider.getApplicationContext()), PixiRendererFactory())
    ReflectionHelpers.setField(renderer, "threadController", ThreadControllerRegistry.mainThreadController)
    return renderer
}

/** The device's network is validated (Wi-Fi with internet), as the downloads' work requires; its listeners hear of it. */
fun setValidatedNetwork(context: Context) {
    val network = context.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).apply {
        addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    shadowOf(network).setNetworkCapabilities(network.activeNetwork, capabilities)
    shadowOf(network).networkCallbacks.forEach { it.onCapabilitiesChanged(network.activeNetwork!!, capabilities) }
}

/** Posts a notification on the warnings channel under each of [ids] (32: the rain warning's, 33: the leap warning's). */
fun postWarnings(context: Context, vararg ids: Int): NotificationManager {
    val manager = context.getSystemService(NotificationManager::class.java)
    val notification = Notification.Builder(context, "warnings").setSmallIcon(android.R.drawable.ic_dialog_info).build()
    ids.forEach { manager.notify(it, notification) }
    return manager
}

/**
 * A new widget of [provider]'s kind and its configuration screen, started as the launcher starts it (with the
 * widget's id), the app holding the background location; once the screen's Create button shows.
 */
fun <A : Activity> configureNewWidget(provider: Class<out AppWidgetProvider>, layout: Int, screen: Class<A>): Pair<Int, A> {
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    val widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, layout)
    val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
    val activity = Robolectric.buildActivity(screen, intent).setup().get()
    idleUntil { activity.findViewById<View>(R.id.create_widget_button) != null }
    shadowOf(Looper.getMainLooper()).idle()
    return widgetId to activity
}

/** Gives a widget's configuration [screen] the place [locationId]: a tap on its location, and the location picker's answer. */
fun pickWidgetPlace(screen: Activity, locationId: String) {
    findView(screen.window.decorView) { it.id == R.id.location_name && it.hasOnClickListeners() }!!.performClick()
    shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra("locationId", locationId))
}

/** Whether [view] or a view below it is a text view showing [text]. */
fun shows(view: View, text: String): Boolean =
    (view is TextView && view.text.toString() == text) ||
        (view is ViewGroup && (0 until view.childCount).any { shows(view.getChildAt(it), text) })

/** The first of [view] and the views below it that passes [test]. */
fun findView(view: View, test: (View) -> Boolean): View? = if (test(view)) view
    else if (view is ViewGroup) (0 until view.childCount).firstNotNullOfOrNull { findView(view.getChildAt(it), test) } else null

/** The card of a built-in landscape, opened from the landscape organizer of the running app. */
fun openLandscapeCard(): LandscapeCardActivity {
    loadHost()
    val item = LandscapeItem("native", "com.yowindow.village")
    val args = LandscapeBundleFactory.createBundle("#home", false, item)
    val intent = Intent(ApplicationProvider.getApplicationContext(), LandscapeCardActivity::class.java)
        .putExtras(BundleMapper.toBundleOrThrow(args.values))
    val activity = Robolectric.buildActivity(LandscapeCardActivity::class.java, intent).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    return activity
}

/** The texts a landscape card shows, its comment list scrolled to its end. */
fun cardTexts(activity: LandscapeCardActivity): List<String> {
    val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
    list.scrollToPosition(list.adapter!!.itemCount - 1)
    shadowOf(Looper.getMainLooper()).idle()
    val result = ArrayList<String>()
    findView(activity.window.decorView) { if (it is TextView && it !is EditText && it.isShown) result.add(it.text.toString()); false }
    return result
}

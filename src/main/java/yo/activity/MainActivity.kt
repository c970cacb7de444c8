/*
 * Hosts the app's main screen. Before creation it lays the window out edge to edge, and when it is
 * not the task root it finishes and relaunches itself as a new task unless an alarm launched it.
 * In that case createFragment returns no fragment. As task root it picks the start fragment: a TV
 * navigation host, a location onboarding explanation that later gives way to MainFragment, or
 * MainFragment directly. Back, key, configuration, focus, intent and permission callbacks go to
 * the current MainFragment, the onboarding controller or public dispatchers, and a static instance
 * counter lets destruction check that the alarm wake lock was released.
 */
package yo.activity

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import app.core.DebugFlags
import app.core.Log2
import app.flags.AppBuildInfo
import app.debug.MainFragment
import app.android.isAvailable
import home.Vec2
import app.activity.BaseHostActivity
import i18n.Strings
import id.PermissionUiController
import valrilio.KeyEventWrapper
import app.ui.permission.LocationOnboardingController
import permissions.PermissionUtils
import app.android.ContextExtensions
import app.android.IntentFactory
import app.resources2.PluralIds
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import app.startup.BackgroundLocationPermission
import app.startup.Host
import app.telemetry.Analytics
import app.telemetry.CrashReporting
import app.ui.clearDismissKeyguard
import app.ui.disableShowWhenLocked
import app.ui.disableTurnScreenOn
import app.ui.dismissKeyguard
import app.ui.enableShowWhenLocked
import app.ui.enableTurnScreenOn
import app.image.Checks
import v4.Logger
import v4.Trace
import wakelock.FullWakeLockHolder
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings
import yo.tv.NavigationHost

class MainActivity : BaseHostActivity(Host.startupGate, R.id.dock) {
  /**
   * Set in onPreDestroy; once true, getPageFragment returns null, so late callbacks no longer
   * reach the fragment.
   */
  private var destroyed2 = false
  /**
   * True when this instance is not the task root; createFragment then returns null and
   * onPreDestroy leaves taskRootAvailable untouched.
   */
  private var redirecting = false
    get() {
      return field
    }
  /**
   * Non-null only while the location onboarding runs; cleared by disposeOnboarding.
   */
  var onboardingFlow: LocationOnboardingController? = null
    private set
  /**
   * Dispatchers other code can listen to: configChanges gets each new Configuration wrapped in
   * Vec2, and keyEvent gets each key-down event.
   */
  var configChanges: EventDispatcher = EventDispatcher()
  private var pauseEvent: EventDispatcher = EventDispatcher()
  private var resumeEvent: EventDispatcher = EventDispatcher()
  var keyEvent: EventDispatcher = EventDispatcher()
  /**
   * Starts true so the first onResume passes its guard and dispatches the resume event.
   */
  var isPaused: Boolean = true
    private set
  private val wakeLock = FullWakeLockHolder
  val permissionHelper = PermissionUiController(this)


  init {
    this.useFullScreen = false
  }

  companion object {
    @JvmStatic
    private var instanceCounter = 0
    init {
      AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }

    @JvmStatic
    private var taskRootAvailable = true
  }

  /**
   * TV builds skip onboarding entirely. Otherwise onboarding is shown only when every condition
   * holds: not seen yet, permission not blocked, enabled by both the build and remote config, and
   * no fixed home set. If any condition fails, MainFragment is returned.
   */
  private fun createStartFragment(): Fragment {
    if (Trace.isTv) {
      return NavigationHost()
    }
    var showOnboarding: Boolean
    var startFragment: Fragment
    val locationManager = YoModel.locationManager
    showOnboarding = (!GeneralSettings.isLocationOnboardingSeen && !PermissionUtils.isBlocked() && AppBuildInfo.isOnboardingEnabled() && YoModel.remoteConfig.getBoolean("location_onboarding") && locationManager.getFixedHomeId() == null)

    // Logged whenever no fixed home is defined and remote config has downloaded, whether or not
    // onboarding is then shown.
    if (!locationManager.isFixedHomeDefined() && YoModel.remoteConfig.wasDownloaded) {
      Analytics.logEvent("onboarding_perms_rcd", null)
    }

    if (showOnboarding) {
      val onboardingFlow = LocationOnboardingController(this)
      Checks.assertFalse(onboardingFlow.isStarted, "Already started")
      // When onboarding reports a result, the main screen replaces the explanation and the
      // controller is stopped and released.
      onboardingFlow.result.addEventListener(ObjectEventListener<Boolean> {
        showDefaultFragment();

        disposeOnboarding();
      })
      startFragment = onboardingFlow.createExplanationFragment()
      this.onboardingFlow = onboardingFlow;
      // Marked seen before starting, so onboarding is offered at most once even if this run is
      // interrupted.
      GeneralSettings.isLocationOnboardingSeen = true
      onboardingFlow.start()
    } else {
      startFragment = MainFragment()
    }
    return startFragment
  }

  /**
   * Does nothing when no onboarding is active, so both the result listener and onPreDestroy can
   * call it.
   */
  private fun disposeOnboarding() {
    if (onboardingFlow == null) return;
    onboardingFlow!!.stop()
    onboardingFlow = null;
  }

  private fun getPageFragment(): MainFragment? {
    // The cast throws if the current fragment is not a MainFragment, so callers check the type
    // first.
    return if (destroyed2) null else currentFragment as MainFragment?
  }

  private fun handleIntent(intent: Intent) {
    // The ongoing notification's "Tap to setup" starts the location permission flow; an instance
    // that only redirects leaves it to the restarted one.
    if ("yo.activity.ACTION_ONGOING_NOTIFICATION_LOCATION_PERMISSION" == intent.action && this.isTaskRoot) {
      val permission = BackgroundLocationPermission(permissionHelper, 2)
      permission.setRationaleText(Strings.translate("Get accurate weather forecast right for your location."))
      permission.requestBackgroundLocation()
    }
  }

  private fun showDefaultFragment() {
    val mainFragment = MainFragment()
    replaceFragment(mainFragment)
  }

  /**
   * Runs before the host creates content. The window is drawn edge to edge with a transparent
   * status bar, and on Android P and later into short-edge display cutouts. Below API 30 the
   * layout is set through systemUiVisibility flags instead.
   */
  override fun onPreCreate(bundle: Bundle?) {
    if (Trace.isTv) {
      setTheme(R.style.YoTvTheme)
    }
    handleIntent(this.intent)
    if (this.isAvailable()) {
      WindowCompat.setDecorFitsSystemWindows(this.window, false)
      if (Build.VERSION.SDK_INT < 30) {
          this.window.decorView.systemUiVisibility = 0x00000100 or 0x00000400;
          // This extra visibility bit is added only when the model forces full-screen activities.
          if (YoModel.toForceFullScreenActivities) {
              this.window.decorView.systemUiVisibility =
                  this.window.decorView.systemUiVisibility or 0x00000800;
          }
      }
      this.window.statusBarColor = Color.TRANSPARENT
      val window = this.window
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          window.attributes.layoutInDisplayCutoutMode =
              WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
      }
    }
    // A non-root instance marks itself redirecting so no fragment is created. Unless started by
    // the alarm action, it finishes and starts a fresh MainActivity with this intent copied into
    // it by IntentFactory.copyIntentTo.
    var taskRoot = this.isTaskRoot
    var isAlarmIntent = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED" == intent.getAction()
    if (!taskRoot) {
      redirecting = true
      if (!isAlarmIntent) {
        Logger.log("MainActivity.doBeforeCreate(): + " + this.intent)
        Logger.log("MainActivity.doBeforeCreate(): finishing ... ")
        var i: Intent = this.intent
        val data = i.getData()
        // The incoming data URI is granted to this package before finishing; a failure is only
        // logged and reported, and the relaunch still happens.
        if (data != null) {
          try {
            this.grantUriPermission(getPackageName(), data, 1)
          } catch(e: Exception) {
            e.printStackTrace()
            CrashReporting.report(e)
          }
        }
        this.finish()
        i = Intent(this, MainActivity::class.java)
        i.addFlags(0x00008000)
        IntentFactory.copyIntentTo(this.intent, i)
        this.startActivity(i)
      }
      // An alarm intent in a non-root instance also returns here, without the wake lock and
      // without a fragment.
      return
    }
    // Only the task-root instance claims the flag and acquires the alarm wake lock.
    MainActivity.taskRootAvailable = false;
    if (isAlarmIntent) {
      this.acquireAlarmWakeLock()
    }
  }

  override fun initHostContent(bundle: Bundle?) {
    setContentView(R.layout.main_activity)
    Logger.debug("MainActivity", "doCreate: ourInstanceCounter=" + MainActivity.Companion.instanceCounter)
    MainActivity.Companion.instanceCounter++;
    // The debug extra takes effect only when DebugFlags.enabled is already true; it then turns on
    // the dc flag and verbose logging.
    if (DebugFlags.enabled && this.intent.getBooleanExtra("ALICE_DC_ENABLED", false)) {
      Logger.info("MainActivity", "doCreate: ALICE_DC_ENABLED!")
      DebugFlags.dcEnabled = true
      Logger.verbose = true
    }
  }

  override fun createFragment(bundle: Bundle?): Fragment? {
    // Returning null leaves the redirecting instance, which is either finishing or alarm-launched,
    // without a fragment.
    if (this.redirecting) {
      return null
    }
    val fragment = this.createStartFragment()
    Log2.debug("MainActivity", "doCreateFragment: " + fragment)
    return fragment
  }

  protected override fun onPreDestroy() {
    Logger.info("MainActivity", "doDestroy: ourInstanceCounter=" + MainActivity.Companion.instanceCounter)
    MainActivity.Companion.instanceCounter--;
    // Any held lock is released first. If the last instance still sees it held afterwards, the
    // check below throws under failFast and otherwise reports to crash reporting.
    if (wakeLock.isHeld) {
      wakeLock.releaseWakeLock()
    }
    if (MainActivity.Companion.instanceCounter == 0) {
      if (wakeLock.isHeld) {
        if (DebugFlags.failFast) {
          throw IllegalStateException("Wake lock NOT released")
        } else {
          CrashReporting.report(IllegalStateException("Wake lock NOT released"))
        }
      }
    }
    destroyed2 = true;
    // A redirecting instance never cleared taskRootAvailable, so only a root instance restores it.
    if (!redirecting) {
      MainActivity.taskRootAvailable = true
    }
    disposeOnboarding()
  }

  /**
   * Turns the screen on, lets the window show over the lock screen and dismisses the keyguard
   * before taking the wake lock; releaseAlarmWakeLock undoes the same steps in the same order.
   */
  fun acquireAlarmWakeLock() {
    enableTurnScreenOn();
    this.window.addFlags(0x00000080); // FLAG_KEEP_SCREEN_ON
    enableShowWhenLocked();
    dismissKeyguard();
    this.window.addFlags(0x00000001) // FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
    wakeLock.requestWakeLock()
  }

  val isWakeLockHeld: Boolean
    get() {
      return wakeLock.isHeld
    }

  fun releaseAlarmWakeLock() {
    Logger.log(toString() + ".releaseAlarmWakeLock()")
    disableTurnScreenOn()
    this.window.clearFlags(0x00000080); // FLAG_KEEP_SCREEN_ON
    disableShowWhenLocked();
    clearDismissKeyguard();
    this.window.clearFlags(0x00000001) // FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
    wakeLock.releaseWakeLock()
  }

  /**
   * While paused the activity is simply finished; otherwise the default back handling runs.
   */
  fun exitApp() {
    if (this.isPaused) {
      this.finish()
      return
    }
    super.onBackPressed()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    Logger.log("MainActivity.onActivityResult(), requestCode=" + requestCode)
  }

  /**
   * Back goes first to the onboarding, which can consume it, then to a MainFragment, and the app
   * exits only if neither handles it.
   */
  override fun onBackPressed() {
    val onboardingFlow = this.onboardingFlow
    val backBlocked = onboardingFlow != null && onboardingFlow.onBackPressed();
    if (backBlocked) return;

    if (this.currentFragment == null) {
      return
    }
    if (this.currentFragment is MainFragment) {
      var fragment: MainFragment? = this.getPageFragment()
      if (fragment != null && fragment.onBackPressed()) {
        return
      }
    }
    this.exitApp()
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Dispatched after the superclass handling, with the new configuration wrapped in Vec2.
    this.configChanges.dispatchEvent(Vec2(newConfig))
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    this.getMenuInflater().inflate(PluralIds.plural01, menu)
    return true
  }

  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
    // Listeners see every key-down but cannot consume it, because the superclass result is always
    // returned.
    this.keyEvent.dispatchEvent(KeyEventWrapper(event, event.downTime))
    return super.onKeyDown(keyCode, event)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // The intent is forwarded only to a MainFragment still attached to an activity; other
    // fragments never receive it.
    if (this.currentFragment != null && this.currentFragment is MainFragment) {
      var fragment: MainFragment? = this.getPageFragment()
      if (fragment != null && fragment.getActivity() != null) {
        fragment.onNewIntent(intent)
      }
    }
  }

  override fun onPause() {
    super.onPause()
    this.isPaused = true;
    this.pauseEvent.dispatchEvent(null)
  }

  override fun onPostResume() {
    super.onPostResume()
    if (this.currentFragment == null || this.currentFragment !is MainFragment) {
      return
    }
    var fragment: MainFragment? = this.getPageFragment()
    if (fragment != null) {
      fragment.onPostResume()
    }
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    // Request codes registered with permissionHelper are consumed there; any other code goes to
    // the superclass.
    if (this.permissionHelper.hasCallback(requestCode)) {
        this.permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
        return
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
  }

  override fun onRestart() {
    super.onRestart()
    Logger.log("MainActivity.onRestart()")
  }

  override fun onResume() {
    super.onResume();
    // Duplicate resumes are skipped, so the resume event fires only after a pause: pause, resume,
    // resume dispatches once, while onPause dispatches on every call.
    if (!this.isPaused) {
      return
    }
    this.isPaused = false;
    this.resumeEvent.dispatchEvent(null)
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (this.currentFragment is MainFragment) {
      var fragment: MainFragment? = this.getPageFragment()
      // Nothing is forwarded after destruction, when getPageFragment returns null.
      if (fragment == null) {
        return
      }
      fragment.onWindowFocusChanged2(hasFocus);
    }
  }
}

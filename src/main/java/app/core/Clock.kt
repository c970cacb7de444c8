package app.core

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadControllerRegistry
import app.time.Calendar

/**
 * The app's time source and its way to the main thread's controller and the task scope.
 */
object Clock {

/**
 * GMT with an English locale, so results never depend on the device's time zone or language.
 */
fun gmtClock() = Calendar(GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.ENGLISH))

fun localClock() = Calendar(GregorianCalendar(Locale.ENGLISH))

@JvmStatic
fun currentTimeMs() = System.currentTimeMillis()

fun threadId() = Thread.currentThread().id

/**
 * For example, 1500 picks THOUSANDS and formats as "1.5k".
 */
fun formatCount(value: Long) =  NumberScale.forValue(value).format(value)

fun threadName() = Thread.currentThread().toString()

fun isSupported() = true

/**
 * Locale.US keeps the decimal point a dot, e.g. "%.2f" of 1.5 gives "1.50".
 */
fun formatDouble(value: Double, format: String) = String.format(Locale.US, format, value)

@JvmStatic
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
fun getDispatcher(): CoroutineScope = GlobalScope

private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default

fun mainThreadInstance(): ThreadController
  = ThreadControllerRegistry.mainThreadController

fun mainThread(): ThreadController?
    = ThreadControllerRegistry.getCurrentController()

// The members below are the other forms in which callers ask for the same few things: the
// current time in ms, the main thread's controller (or the current thread's), and the scope
// that tasks run their coroutines in.

@JvmStatic
fun now(): Long = currentTimeMs()

val now: Long
    get() = currentTimeMs()

val currentTimeMs: Long
    get() = currentTimeMs()

fun currentTimeMillis(): Long = currentTimeMs()

fun currentTime(): Long = currentTimeMs()

fun getTime(): Long = currentTimeMs()

fun getTimeMillis(): Long = currentTimeMs()

fun getTimeMs(): Long = currentTimeMs()

fun millis(): Long = currentTimeMs()

fun timeMillis(): Long = currentTimeMs()

fun timestamp(): Long = currentTimeMs()

fun currentThreadName(): String = Thread.currentThread().name

fun format(value: Long): String = formatCount(value)

fun format(value: Int): String = formatCount(value.toLong())

fun formatCount(value: Int): String = formatCount(value.toLong())

fun format(value: Double, format: String): String = formatDouble(value, format)

fun formatFloat(value: Float, format: String): String = formatDouble(value.toDouble(), format)

fun getDefaultCalendar(): Calendar = localClock()

/** The main thread's controller. */
private val registeredMain: ThreadController
    get() = ThreadControllerRegistry.mainThreadController

fun currentThreadController(): ThreadController? = ThreadControllerRegistry.getCurrentController()

/** Fails when the current thread has no controller. */
fun current(): ThreadController = ThreadControllerRegistry.requireCurrentController()

fun defaultThreadController(): ThreadController = registeredMain

fun isMainThread(): Boolean = ThreadControllerRegistry.getCurrentController() === registeredMain

/** The main thread's controller (in these three forms), the thread the model's state lives on ("the clock thread"). */
@get:JvmName("threadControllerValue")
val threadController: ThreadController
    get() = registeredMain

fun threadController(): ThreadController = registeredMain

fun getThreadController(): ThreadController = registeredMain

@get:JvmName("instanceValue")
val instance: ThreadController
    get() = registeredMain

fun instance(): ThreadController = registeredMain

@JvmStatic
fun getInstance(): ThreadController = registeredMain

fun get(): ThreadController = registeredMain

@get:JvmName("mainThreadValue")
val mainThread: ThreadController
    get() = registeredMain

fun getMainThread(): ThreadController = registeredMain

@get:JvmName("mainThreadControllerValue")
val mainThreadController: ThreadController
    get() = registeredMain

fun mainThreadController(): ThreadController = registeredMain

fun getMainThreadController(): ThreadController = registeredMain

/** The server's time, as the correction measured against the server sets it. */
fun getServerClock(): ServerClock = ServerClock

@get:JvmName("mainThreadInstanceValue")
val mainThreadInstance: ThreadController
    get() = registeredMain

fun getMainThreadInstance(): ThreadController = registeredMain

fun getMainController(): ThreadController = registeredMain

fun main(): ThreadController = registeredMain

fun thread(): ThreadController = registeredMain

fun getThread(): ThreadController = registeredMain

fun controller(): ThreadController = registeredMain

fun threadGuard(): ThreadController = registeredMain

fun queue(): ThreadController = registeredMain

val handler: ThreadController
    get() = registeredMain

fun dispatcher(): ThreadController = registeredMain

@get:JvmName("dispatcherValue")
val dispatcher: CoroutineScope
    get() = getDispatcher()

@JvmStatic
fun getDefault(): CoroutineScope = getDispatcher()

fun defaultContext(): CoroutineScope = getDispatcher()

fun scope(): CoroutineScope = getDispatcher()

fun coroutineDispatcher(): CoroutineScope = getDispatcher()

fun backgroundDispatcher(): CoroutineScope = getDispatcher()

/** The scope whose coroutines run on the main thread. */
fun mainDispatcher(): CoroutineScope = mainScope

private val mainScope: CoroutineScope by lazy { CoroutineScope(Dispatchers.Main) }

fun backgroundThread(): CoroutineScope = getDispatcher()

fun workerContext(): CoroutineScope = getDispatcher()

fun workerThread(): CoroutineScope = getDispatcher()

fun getWorkerThread(): CoroutineScope = getDispatcher()

fun getTaskThread(): CoroutineScope = getDispatcher()

fun getTaskDispatcher(): CoroutineScope = getDispatcher()
}

package app.core

import d4.g0_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import d4.z0_2
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadControllerRegistry
import app.time.Calendar

/**
 * GMT with an English locale, so results never depend on the device's time zone or language.
 */
fun gmtClock() = Calendar(GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.ENGLISH))

fun localClock() = Calendar(GregorianCalendar(Locale.ENGLISH))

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

fun getDispatcher(): CoroutineScope = GlobalScope

private val instance: g0_2 = z0_2.a()

fun mainThreadInstance(): ThreadController?
  = ThreadControllerRegistry.mainThreadController

fun mainThread(): ThreadController?
    = ThreadControllerRegistry.currentController

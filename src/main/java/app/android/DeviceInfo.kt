/*
 * Builds a multi-line text report about the running device from system services, Build constants,
 * JVM properties and /proc/cpuinfo, and appends GPU details from GpuInfo. getDeviceSummary is the
 * only public entry point and uses the context that ActivityProvider returns. It reads the private
 * cpuModel and isRooted getters, which recompute their values on every access.
 */
package app.android

import android.app.ActivityManager
import android.content.Context
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import app.core.ActivityProvider
import app.gpu.GpuInfo
import app.util.SizeFormatter
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.Reader
import java.util.Locale
import util.DisplaySize

object DeviceInfo {
    @JvmStatic
    @Suppress("SpellCheckingInspection")
    fun getDeviceSummary(): String {
        val context: Context = ActivityProvider.getContext()
        val memInfo = ActivityManager.MemoryInfo()
        val am: ActivityManager = (context.getSystemService("activity") as ActivityManager)
        // getMemoryInfo fills memInfo in place, and availMem and totalMem are read from it further
        // down.
        am.getMemoryInfo(memInfo)
        var text = "========= Android info =========\n"
        text += "Android ${Build.VERSION.RELEASE} ${System.getProperty("os.arch")} (sdk:${Build.VERSION.SDK_INT})\n"
        text += "Kernel: ${System.getProperty("os.name")} ${System.getProperty("os.version")}\n"
        val rooted = isRooted
        text += "Rooted: " + (if (rooted) "yes" else "no") + "\n"
        text += "Device: ${Build.MANUFACTURER} ${Build.MODEL}\n"
        text += "CPU: $cpuModel" + "\n"
        text += "Display: ${DisplaySize.getScreenSize(context)[0]}x${DisplaySize.getScreenSize(context)[1]}\n"
        text += "RAM: ${SizeFormatter.formatBytes(memInfo.availMem)} / ${SizeFormatter.formatBytes(memInfo.totalMem)}\n"
        val mPowerService: PowerManager = (context.getSystemService("power") as PowerManager)
        // The battery service is cast as nullable, so a missing service prints null as the level
        // rather than failing.
        val mBatteryService: BatteryManager? = context.getSystemService("batterymanager") as BatteryManager?
        val mBatteryLevel = mBatteryService?.getIntProperty(4)
        val mSafeMode = if (mPowerService.isPowerSaveMode) "yes" else "no"
        text += "Battery: $mBatteryLevel% Safe mode:$mSafeMode\n"
        text += GpuInfo.describe()
        text += "===============================\n"
        return text
    }

    /**
     * Scans /proc/cpuinfo line by line and keeps only lines with exactly one colon. A model name
     * line always overwrites the value, a hardware line is used only while the value is still
     * unknown, and processor lines are counted. For example, four processor lines and "model name
     * : X" give "X (4 cores)". Without the file, the result is "unknown".
     */
    private val cpuModel: String
        get() {
            var cpuModel = "unknown"
            var processorCount = 0
            val reader: BufferedReader
            val fl = File("/proc/cpuinfo")
            if (fl.exists()) {
                val fileReader: Reader = InputStreamReader(FileInputStream(fl), Charsets.UTF_8)
                reader = (if (fileReader is BufferedReader) fileReader else BufferedReader(fileReader, 8 * 1024))
                // forEachLine reads to the end and then closes the reader.
                reader.forEachLine {
                    val parts = it.split(":")
                    if (parts.size != 2) return@forEachLine
                    val key = parts[0].trim().replace(" ", "_")
                    if (key.contains("model_name")) {
                        cpuModel = parts[1].trim()
                    } else if (key == "processor") {
                        ++processorCount
                    } else if (key.lowercase(Locale.getDefault()).contains("hardware") &&
                        cpuModel == "unknown"
                    ) {
                        cpuModel = parts[1].trim()
                    }
                }
            }
            if (processorCount > 0) cpuModel += " ($processorCount cores)"
            return cpuModel
        }

    /**
     * Returns true when Runtime.exec starts the command without throwing, and false on any
     * exception.
     */
    private fun execCommand(command: String): Boolean {
        try {
            Runtime.getRuntime().exec(command)
            return true
        } catch (e: Exception) {
            return false
        }
    }

    private val isRooted: Boolean
        get() {
            // The checks run in order and stop at the first positive: test-keys in the build tags,
            // then the Superuser.apk file, then whether the su lookup command can be started.
            if (Build.TAGS != null && Build.TAGS.contains("test-keys")) return true
            try {
                val file = File("/system/app/Superuser.apk")
                if (file.exists()) return true
            } catch (ex: Exception) {
                // pass
            }
            return execCommand("/system/xbin/which su")
        }
}

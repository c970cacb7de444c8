/*
 * Keeps a fixed set of unit systems, tracks which one is current and formats values for display.
 * Values arrive in the units of the "cwf" system; formatValue converts them through UnitConverter
 * to the current system's unit or an override, rounds them to the decimals from ConversionTable
 * and adds sign and postfix. setCurrent moves unitChangeListener onto the newly current system, so
 * both a switch and a change inside the current system dispatch the shared changed event.
 */
package app.units

import app.core.Log2
import app.telemetry.CrashReporting
import i18n.Strings
import math.MathUtil
import kotlin.math.abs
import kotlin.math.roundToInt
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener

object UnitSystems {
    @JvmField
    var changed = EventDispatcher()

    private val systems: ArrayList<UnitSystem>
    private val systemsById: HashMap<String, UnitSystem>
    private var currentId = "us"
    private val conversionTable: ConversionTable


    /**
     * systems and systemsById are assigned before initSystems runs because it fills them.
     */
    init {
        systems = ArrayList()
        systemsById = HashMap()
        initSystems()
        conversionTable = ConversionTable()
    }

    private fun initSystems() {
        systems.add( UnitSystem("cwf", "CWF", HashMap<String, String>().apply {
            put("temperature", "c")
            put("wind_speed", "mps")
            put("pressure", "mbar")
            put("distance", "m")
            put("rain_rate", "mm")
        }))
        systems.add( UnitSystem("us", "USA", HashMap<String, String>().apply {
            put("temperature", "f")
            put("wind_speed", "mph")
            put("pressure", "in")
            put("distance", "mile")
            put("rain_rate", "in")
        }))
        systems.add( UnitSystem("metric", "Metric", HashMap<String, String>().apply {
            put("temperature", "c")
            put("wind_speed", "kph")
            put("pressure", "hpa")
            put("distance", "km")
            put("rain_rate", "mm")
        }))
        systems.add( UnitSystem("uk", "UK", HashMap<String, String>().apply {
            put("temperature","c")
            put("wind_speed", "mph")
            put("pressure", "mbar")
            put("distance", "mile")
            put("rain_rate", "mm")
        }))
        systems.add( UnitSystem("finland", "Finland", HashMap<String, String>().apply {
            put("temperature","c")
            put("wind_speed", "mps")
            put("pressure", "hpa")
            put("distance", "km")
            put("rain_rate", "mm")
        }))
        systems.add( UnitSystem("russia", "Russia", HashMap<String, String>().apply {
            put("temperature","c")
            put("wind_speed", "mps")
            put("pressure", "mm")
            put("distance", "km")
            put("rain_rate", "mm")
        }).apply {
            // Russia's pressure level starts at "location" rather than the default "sea".
            setPressureLevel("location")
        })
        systems.add(UnitSystem("custom", "Custom", HashMap<String, String>().apply {
            put("temperature", "c")
            put("wind_speed", "mps")
            put("pressure", "mbar")
            put("distance", "m")
            put("rain_rate", "mm")
        }))
        for (system in systems) {
            systemsById[system.getId()] = system
        }
    }

    @JvmStatic
    fun detectDefaultId(): String {
        // The checks run in this order and the first match wins; a locale matching none of them
        // gets "metric".
        if (Strings.isUsa()) {
            return "us"
        }
        if (Strings.isUk()) {
            return "uk"
        }
        if (Strings.isRussia()) {
            return "russia"
        }
        if (Strings.isFinland()) {
            return "finland"
        }
        return "metric"
    }

    /**
     * Converts from cwf unit (SI internal units ) to base unit
     * and then to target unit
     */
    @JvmStatic
    fun format(aspect: String, value: Float, showUnit: Boolean): String {
        return formatValue(aspect, value, showUnit)
    }

    @JvmStatic
    fun formatValue(aspect: String, cwfValue: Float, showUnit: Boolean=true, unitOverride: String? = null): String {
        if (java.lang.Float.isNaN(cwfValue)) {
            CrashReporting.apply {
                setStringKey("aspect", aspect)
                recordException(IllegalStateException("cwfValue is NaN"))

            }
            return "?"
        }

        // pressure_trend borrows pressure's units and conversion, but the decimals below still use
        // the original aspect, so "pressure_trend"/"hpa" shows 1 decimal while "pressure"/"hpa"
        // shows 0.
        val realAspect = if ("pressure_trend" == aspect) "pressure" else aspect

        val defaultSystem = checkNotNull(systemsById["cwf"])
        // Throws IllegalStateException when there is neither an override nor a unit for the
        // aspect.
        var unitId = checkNotNull(unitOverride ?: getCurrent().getUnit(realAspect))
        val cwfUnitId = checkNotNull(defaultSystem.getUnit(realAspect))
        // Example: the cwf temperature unit is "c", so 20 under the "us" system becomes 20 * 1.8 +
        // 32 = 68, which takes 0 decimals and renders as "68°F".
        var value: Float = UnitConverter.convert(cwfUnitId, unitId, cwfValue)
        // NaN here means that no aspect group holding the cwf unit also holds the target unit.
        if (java.lang.Float.isNaN(value)) {
            CrashReporting.apply {
                setStringKey("aspect", aspect)
                recordException(IllegalStateException("value is NaN"))

            }
            return "?"
        }

        val decimals: Int = conversionTable.getDecimals(aspect, unitId)
        // The sign comes from the rounded value so a value that displays as zero gets no sign.
        // With 1 decimal, -0.04 gives -0.4 scaled, rounding to 0, so the sign is 0 and no minus
        // is printed.
        var sign = if (value.roundToInt() > 0) 1.0f else -1.0f
        // With 0 decimals the sign above is -1 for anything that does not round to a positive
        // integer, including 0; the check below resets it to 0 when the value rounds to 0, so -0.4
        // prints "0" while -3.6 keeps sign -1.
        if (decimals > 0) {
            val n10 = Math.pow(10.0, decimals.toDouble())
            val i: Int = (value * n10).roundToInt()
            sign = if (i > 0) 1.0f else if (i < 0) -1.0f else 0f
        }
        var s = MathUtil.formatFloat(abs(value), decimals)
        if (decimals == 0 && value.roundToInt() == 0) {
            s = "0"
            sign = 0f
        }
        // Only temperature text receives a sign; every other aspect shows the unsigned magnitude,
        // and a plus appears only when isPlusSignShown holds.
        if ("temperature" == aspect) {
            if (sign > 0) {
                s = (if (getCurrent().isPlusSignShown()) "+" else "") + s
            } else if (sign < 0) {
                s = "-$s"
            }
            if (!showUnit) return s
            // The degree suffix is chosen here, not from UnitPostfixes: "°F" for "f" and "°C" for
            // every other unit.
            return s + if ("f" == unitId) "°F" else "°C"
        }
        if (!showUnit) return s
        val unitPostfix = UnitPostfixes.getPostfix(unitId)
        // Only "in" is attached without a space, so its postfix follows the digits directly.
        val postfix = if ("in" == unitId) unitPostfix else " $unitPostfix"
        return s + postfix
    }

    @JvmStatic
    fun describeUnits(): String {
        val system = getCurrent()
        var units = ""
        // Index 0 is "temperature", which is never skipped, so the test on i puts no comma before
        // the first unit.
        for (i in AspectLabels.ASPECT_IDS.indices) {
            val aspectId = AspectLabels.ASPECT_IDS[i]
            if ("pressureLevel" == aspectId) continue
            // Throws IllegalStateException if the current system lacks an aspect or if its unit
            // has no postfix entry.
            val unitId = system.getUnit(aspectId) ?: error("Required value was null.")
            if (i != 0) {
                units += ", "
            }
            val unit = UnitPostfixes.getPostfixOrNull(unitId) ?: error("Required value was null.")
            units += Strings.get(unit)
        }
        // The custom system shows only the unit list; any other system is shown as "Name (list)".
        return if ("custom" == system.getId()) units else "${Strings.get(system.getName())} ($units)"

    }

    /// <summary> Returns current system. </summary>
    @JvmStatic
    fun getCurrent(): UnitSystem {
        // Throws IllegalStateException if currentId names no registered system.
        return checkNotNull(systemsById[currentId])
    }

    @JvmStatic
    fun findById(id: String): UnitSystem? {
        return systemsById.get(id)
    }

    @JvmStatic
    fun requireById(id: String): UnitSystem {
        return findById(id) ?: error("Required value was null.")
    }

    /// <summary> Activates selected unit system. </summary>
    @JvmStatic
    fun setCurrent(id: String): UnitSystem? {
        if (currentId === id) {
            return getCurrent()
        }
        val system = systemsById[id]
        // An unknown id is logged and returns null, leaving the current system unchanged.
        if (system == null) {
            Log2.error("UnitSystem not found")
            return null
        }
        // The listener is removed from and then re-added to the new system, validation is
        // scheduled on it, and then changed is dispatched for the switch itself.
        system.getChangedEvent().remove(unitChangeListener)
        currentId = id
        system.scheduleValidation()
        system.getChangedEvent().addListener(unitChangeListener)
        changed.dispatch(null)
        return system
    }

    /// <summary> Listens to invisible inner change. </summary>
    private val unitChangeListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            changed.dispatch(null)
        }
    }

    /**
     * This block must stay below unitChangeListener: Kotlin runs object initializers in textual
     * order, so an earlier block would see the listener uninitialized.
     */
    init {
        getCurrent().getChangedEvent().addListener(unitChangeListener)
    }
}

package settingsmenu

import app.model2.Chapter
import app.model2.Group
import app.settings.debug.SettingsMenuBase
import app.units.AspectLabels
import app.units.AspectUnitIndex
import app.units.UnitPostfixes
import app.units.UnitSystems
import i18n.Strings

/**
 * The units settings screen: the unit system, then one choice per aspect (temperature, wind
 * speed, pressure, the level pressure is shown for, distance, rain rate). Choosing a unit for one
 * aspect copies it into the "custom" system and makes that system current, as the TV unit
 * settings do; every change sets the items, which the screen's preferences are bound to, to the
 * current system and its units.
 */
class UnitsSettingsScreen : SettingsMenuBase() {
    override val title: String? = Strings.localize("Units")

    override fun buildItems() {
        clear()
        val group = Group("main", null)
        addNode(group)
        val current = UnitSystems.getCurrent()

        val system = Chapter("unit_system", Strings.localize("Unit system"))
        for (id in UNIT_SYSTEMS) {
            val us = UnitSystems.findById(id) ?: continue
            system.values[id] = Strings.localize(us.getName())
        }
        system.values["custom"] = Strings.localize("Custom")
        system.changed.value = current.getId()
        system.changed.add { id: String? ->
            if (id != null && id != UnitSystems.getCurrent().getId()) {
                UnitSystems.setCurrent(id)
                showCurrent()
            }
        }
        group.addChild(system)

        for (aspectId in AspectLabels.ASPECT_IDS) {
            val item = Chapter(aspectId, Strings.localize(AspectLabels.getLabel(aspectId)))
            if (aspectId == "pressureLevel") {
                item.values["sea"] = Strings.localize("Sea level")
                item.values["location"] = Strings.localize("Location level")
                item.changed.value = current.getPressureLevel()
            } else {
                val units = AspectUnitIndex.getAspectUnits(aspectId) ?: continue
                for (unitId in units.keys) {
                    item.values[unitId] = UnitPostfixes.getPostfix(unitId)
                }
                item.changed.value = current.getUnit(aspectId)
            }
            item.changed.add { value: String? -> if (value != null) applyCustomUnit(aspectId, value) }
            group.addChild(item)
        }
    }

    private fun applyCustomUnit(aspectId: String, value: String) {
        val current = UnitSystems.getCurrent()
        val old = if (aspectId == "pressureLevel") current.getPressureLevel() else current.getUnit(aspectId)
        if (old == value) return
        val custom = UnitSystems.requireById("custom")
        // The custom system starts from the units shown now, so only the chosen aspect changes.
        if (current !== custom) {
            for (id in AspectLabels.ASPECT_IDS) {
                if (id == "pressureLevel") continue
                current.getUnit(id)?.let { custom.putUnit(id, it) }
            }
            custom.setPressureLevel(current.getPressureLevel())
        }
        if (aspectId == "pressureLevel") custom.setPressureLevel(value) else custom.putUnit(aspectId, value)
        custom.scheduleValidation()
        UnitSystems.setCurrent("custom")
        showCurrent()
    }

    private fun showCurrent() {
        val current = UnitSystems.getCurrent()
        for (item in (nodes.first() as Group).children) {
            (item as Chapter).changed.value = when (item.id) {
                "unit_system" -> current.getId()
                "pressureLevel" -> current.getPressureLevel()
                else -> current.getUnit(item.id)
            }
        }
    }

    companion object {
        private val UNIT_SYSTEMS = arrayOf("us", "metric", "uk", "finland", "russia")
    }
}

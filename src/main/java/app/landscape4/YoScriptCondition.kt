/*
 * Holds the conditions a script can require: seasons, clouds, temperature, water temperature and
 * hour ranges, plus flags. By default every range is unbounded.
 */
package app.landscape4

import yo.lib.mp.model.location.climate.SeasonMap

data class YoScriptCondition(
   var seasons: List<String> = SeasonMap.SEASONS,
   var clouds: List<String> = listOf(),
   var temp: IntRange = IntRange(Int.MIN_VALUE, Int.MAX_VALUE),
   var waterTemp: IntRange = IntRange(Int.MIN_VALUE, Int.MAX_VALUE),
   var hour: IntRange = IntRange(Int.MIN_VALUE, Int.MAX_VALUE),
   var ignoreSleep: Boolean = false,
   var ignorePrecip: Boolean = true,
   var ignoreOvercast: Boolean = true
) {}

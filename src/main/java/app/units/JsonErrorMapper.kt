package app.units

/**
 * One unit's entry of the ConversionTable: how many decimals a value in that unit shows;
 * -1 means not set.
 */
class JsonErrorMapper(@JvmField val decimals: Int)

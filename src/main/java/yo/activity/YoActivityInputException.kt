package yo.activity

/**
 * The input an activity was started with (its intent, uri or extras) can not be used.
 */
class YoActivityInputException(message: String) : Exception(message)

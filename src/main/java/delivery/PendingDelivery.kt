package delivery

import output.JsonErrorMapper

/**
 * Something held back until it can be delivered: [deliver] writes it to the printer, for the
 * named callback.
 */
abstract class PendingDelivery {
    abstract fun deliver(printer: JsonErrorMapper, callback: String?)
}

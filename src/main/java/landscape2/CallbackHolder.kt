/*
 * Holds a replaceable no-argument callback that does nothing by default.
 */
package landscape2

class CallbackHolder {
        var callback: () -> Unit = {
           
        }
    }

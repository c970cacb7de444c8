package rs.lib.mp.ad

/**
 * A failure to load an ad, with the network's error code (-1 while none is known).
 */
class AdError {
    var errorCode: Int = -1
}

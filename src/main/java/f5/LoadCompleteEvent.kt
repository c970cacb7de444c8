package f5

/** The SoundPool finished loading the sample [sampleId]; a [status] of 0 is success. */
class LoadCompleteEvent(@JvmField val sampleId: Int, @JvmField val status: Int)

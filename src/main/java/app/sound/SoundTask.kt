package app.sound

import rs.lib.mp.task.Task2

/**
 * Loads the data of one sound: the item that a [LoopingSound] creates on first use and that a
 * [SoundLoader] runs among its children.
 */
abstract class SoundTask : Task2()

/*
 * Base task that collects float parameters before it runs and exposes the armature result, which
 * only subclasses can set.
 */
package app.function

import app.util2.ArgsBundle
import rs.lib.mp.task.Task2

abstract class DobBuildTask : Task2() {
    private var armature: NativeWrapper? = null
    /**
     * Returned by getParams as this same bundle, not a copy, so callers see and change the live
     * parameters.
     */
    private var params = ArgsBundle()
    fun setParam(key: String, value: Float) {
        params.putFloat(key, value)
    }

    fun getParams(): ArgsBundle {
        return params
    }

    fun getArmature(): NativeWrapper? {
        return armature
    }

    protected fun setArmature(armature: NativeWrapper?) {
        this.armature = armature
    }
}

/*
 * Animates one property of a target object between keyframes, with a Float and a Long variant. A
 * factory call builds FloatAnimator or LongAnimator, whose init stores a typed keyframe set
 * through setFloatValues or setLongValues, which also records the value type. resolveEvaluator
 * then picks a shared evaluator for that type and hands it to the keyframe set. calculateValue
 * turns a fraction into a stored current value, and setTargetValue then writes that value through
 * the property accessor, so it must run after calculateValue. updateTarget fills keyframes that
 * have no value from the target's present property value.
 */
package animator

import kotlin.reflect.KClass

internal abstract class PropertyAnimator private constructor(val property: PropertyAccessor<Any, Any?>) {
    val propertyName: String
    /**
     * Assigned by setFloatValues or setLongValues; resolveEvaluator, updateTarget and toString
     * throw if they run before either of these has been called.
     */
    lateinit var keyframeSet: KeyframeSet
    private var valueType: KClass<*>? = null
    private var evaluator: Evaluator? = null

    init {
        propertyName = this.property.name
    }

    /**
     * The evaluator is looked up once by value type and then cached in the field; if no type
     * matches, for example while valueType is still null, the keyframe set's own evaluator is left
     * untouched.
     */
    fun resolveEvaluator() {
        if (evaluator == null) {
            if (valueType == Int::class) {
                evaluator = intEvaluator
            } else if (valueType == Long::class) {
                evaluator = longEvaluator
            } else if (valueType == Float::class) {
                evaluator = floatEvaluator
            }
        }
        if (evaluator != null) {
            keyframeSet.evaluator = evaluator
        }
    }

    abstract fun calculateValue(fraction: Float)

    open fun setFloatValues(vararg values: Float) {
        valueType = Float::class
        keyframeSet = KeyframeSet.ofFloat(*values)
    }

    open fun setLongValues(vararg values: Long) {
        valueType = Long::class
        keyframeSet = KeyframeSet.ofLong(*values)
    }

    abstract fun setTargetValue(obj: Any?)

    /**
     * Only keyframes without a value are filled, each with the target's current property value; a
     * ClassCastException from the accessor is rethrown as IllegalStateException naming the
     * property and the target.
     */
    fun updateTarget(target: Any) {
        try {
            for (keyframe in keyframeSet.keyframes) {
                if (!keyframe.hasValue()) {
                    keyframe.setValue(property.get(target))
                }
            }
        } catch (e: ClassCastException) {
            throw IllegalStateException("No such property (" + property.name + ") on target object " + target + ". Trying reflection instead")
        }
    }

    override fun toString(): String {
        return "$propertyName: $keyframeSet"
    }

    /**
     * The unchecked cast lets the base class call get and set with any target; passing a null
     * property makes the cast throw at construction.
     */
    class FloatAnimator(property: PropertyAccessor<*, *>?, vararg values: Float) :
        PropertyAnimator(property as PropertyAccessor<Any, Any?>) {

        private var currentValue: Float = 0f

        init {
            // Calls the overridden setFloatValues, and floatKeyframeSet is a lateinit with no
            // initializer, so the value assigned here is not reset when the remaining properties
            // initialize.
            setFloatValues(*values)
        }

        override fun calculateValue(fraction: Float) {
            this.currentValue = this.floatKeyframeSet.getValue(fraction)
        }

        override fun setFloatValues(vararg values: Float) {
            super.setFloatValues(*values)
            // Keeps a typed reference so calculateValue can call the Float getValue directly; this
            // depends on KeyframeSet.ofFloat returning a FloatKeyframeSet.
            this.floatKeyframeSet = keyframeSet as FloatKeyframeSet
        }

        /**
         * Writes the value from the last calculateValue call, or 0 if none has run yet; a null
         * target throws IllegalStateException.
         */
        override fun setTargetValue(obj: Any?) {
            if (obj == null) {
                throw IllegalStateException("Required value was null.")
            }
            property.set(obj, currentValue)
        }

        lateinit var floatKeyframeSet: FloatKeyframeSet
    }

    class LongAnimator(property: PropertyAccessor<*, *>?, vararg values: Long) :
        PropertyAnimator(property as PropertyAccessor<Any, Any?>) {

        private var currentValue: Long = 0

        init {
            setLongValues(*values)
        }

        override fun calculateValue(fraction: Float) {
            currentValue = longKeyframeSet.getValue(fraction)
        }

        override fun setLongValues(vararg values: Long) {
            super.setLongValues(*values)
            longKeyframeSet = keyframeSet as LongKeyframeSet
        }

        override fun setTargetValue(obj: Any?) {
            if (obj == null) {
                throw IllegalStateException("Required value was null.")
            }
            property.set(obj, currentValue)
        }

        lateinit var longKeyframeSet: LongKeyframeSet
    }

    companion object Factory {

        /**
         * Shared by every animator through resolveEvaluator, one per value type.
         */
        private val intEvaluator: Evaluator = IntEvaluator()
        private val longEvaluator: Evaluator = LongEvaluator()
        private val floatEvaluator: Evaluator = FloatEvaluator()

        fun ofFloat(property: PropertyAccessor<*, *>?, vararg values: Float): PropertyAnimator {
            return FloatAnimator(property, *values)
        }

        fun ofLong(property: PropertyAccessor<*, *>?, vararg values: Long): PropertyAnimator {
            return LongAnimator(property, *values)
        }
    }
}

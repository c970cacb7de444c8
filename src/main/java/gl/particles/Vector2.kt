/*
 * Represents a mutable 2D vector kept in a two-element float array. Most arithmetic (plus, minus,
 * times, rotated, normalized, transform) returns a new Vector2, while normalize, clampLength,
 * setLength, set and setPosition change this vector in place. The accessors getValues, values,
 * toArray, data and coords hand out the backing array itself, so writes through them change the
 * vector.
 */
package gl.particles

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

class Vector2 {
	companion object {
		/**
		 * Taking the square root of the uniform value spreads points evenly over the disk's area;
		 * radius 10 with a draw of 0.25 gives length 5.
		 */
		fun random(radius: Float): Vector2 {
			// Random direction
			val angleDegrees = Random.nextFloat() * 360f

			// Uniform disk sampling
			val length = radius * sqrt(Random.nextFloat())

			return Vector2(length, 0f).rotated(angleDegrees)
		}
	}

	/**
	 * Always length 2: index 0 is x, index 1 is y.
	 */
	val components: FloatArray

	fun getValues(): FloatArray = components

	fun values(): FloatArray = components

	fun toArray(): FloatArray = components

	/**
	 * The property getter would otherwise compile to getValues(), clashing with the function of
	 * that name.
	 */
	@get:JvmName("valuesArray")
	val values: FloatArray
		get() = components

	val data: FloatArray
		get() = components

	val coords: FloatArray
		get() = components

	constructor(value: Float) {
		components = FloatArray(2)
		components[0] = value
		components[1] = value
	}

	constructor(x: Float, y: Float) {
		components = FloatArray(2)
		components[0] = x
		components[1] = y
	}

	constructor(vec: Vector2) {
		components = FloatArray(2)
		val vecComp: FloatArray = vec.components
		components[0] = vecComp[0]
		components[1] = vecComp[1]
	}

	/**
	 * Only the first two elements are read; a shorter array throws.
	 */
	constructor(vec: FloatArray) {
		components = FloatArray(2)
		components[0] = vec[0]
		components[1] = vec[1]
	}

	constructor() {
		components = FloatArray(2)
	}

	var x: Float
		get() = components[0]
		set(value) {
			components[0] = value
		}

	var y: Float
		get() = components[1]
		set(value) {
			components[1] = value
		}

	fun copy() = Vector2(components[0], components[1])

	fun divide(c: Float): Vector2 {
		return Vector2(components[0] / c, components[1] / c)
	}

	operator fun get(index: Int): Float {
		return components[index]
	}

	/**
	 * Treats mat[0..3] as a column-major 2x2 matrix: x' = m0*x + m2*y, y' = m1*x + m3*y.
	 */
	infix fun transform(mat: Color4): Vector2 {
		return Vector2(
			(mat[0] * components[0] + mat[2] * components[1]),
			(mat[1] * components[0] + mat[3] * components[1]))
	}

	fun normalized(): Vector2 {
		val norm = 1.0f / sqrt((components[0] * components[0] + components[1] * components[1]).toDouble()).toFloat()
		return Vector2(components[0] * norm, components[1] * norm)
	}

	override fun equals(other: Any?): Boolean {
		if (other is Vector2) {
			// Components within 0.000001 of each other count as equal.
			return (!(abs(components[0] - other.components[0]) > 0.000001f)
					&& !(abs(components[1] - other.components[1]) > 0.000001f))
		} else {
			return false
		}
	}

	fun normalizedSafe(): Vector2 {
		val lengthSq = components[0] * components[0] + components[1] * components[1]
		// Vectors shorter than 0.001 (squared length under 0.000001) give the zero vector.
		if (lengthSq < 0.000001f) {
			return Vector2()
		}
		val norm = 1.0f / sqrt(lengthSq.toDouble()).toFloat()
		return Vector2(components[0] * norm, components[1] * norm)
	}

	/**
	 * Returns a copy of this vector rotated CCW by `deg` degrees.
	 * Counter clockwise rotation sets y axis to +Y (opengl).
	 *
	 * @param deg degrees
	 *
	 * @return The rotated vector.
	 */
	fun rotated(deg: Float): Vector2 {
		// Converts to radians first; rotating (1, 0) by 90 gives about (0, 1).
		var deg = deg
		val copy = copy()
		deg *= PI.toFloat() / 180.0f
		val sin = sin(deg.toDouble()).toFloat()
		val cos = cos(deg.toDouble()).toFloat()

		val prevX = copy.components[0]
		val prevY = copy.components[1]

		copy.components[0] = prevX * cos - prevY * sin // (x)
		copy.components[1] = prevX * sin + prevY * cos // (y)

		return copy
	}

	/**
	 * Returns a copy of this vector rotated CCW by `radians` radians.
	 * Counter clockwise rotation sets y axis to +Y (opengl).
	 *
	 * @return The rotated vector.
	 */
	fun rotatedRadians(radians: Float): Vector2 {
		val copy = copy()
		val sin = sin(radians.toDouble()).toFloat()
		val cos = cos(radians.toDouble()).toFloat()

		val prevX = copy.components[0]
		val prevY = copy.components[1]

		copy.components[0] = prevX * cos - prevY * sin // (x)
		copy.components[1] = prevX * sin + prevY * cos // (y)

		return copy
	}

	override fun hashCode(): Int {
		return components.contentHashCode()
	}

	fun clampLength(maxLength: Float) {
		val lengthSq = components[0] * components[0] + components[1] * components[1]

		// Compares squared lengths, so no root is taken unless clamping is needed: (3, 4) with
		// maxLength 2.5 scales by 0.5 to (1.5, 2).
		if (lengthSq > maxLength * maxLength) {
			val norm =
				maxLength / sqrt(lengthSq.toDouble()).toFloat()
			components[0] = components[0] * norm
			components[1] = components[1] * norm
		}
	}

	operator fun minus(c: Float): Vector2 {
		return Vector2(components[0] - c, components[1] - c)
	}

	fun sub(v: Vector2): Vector2 = minus(v)

	operator fun minus(v: Vector2): Vector2 {
		return Vector2(components[0] - v[0], components[1] - v[1])
	}

	/**
	 * Same result as times(c).
	 */
	infix fun scaleBy(c: Float) = Vector2(components[0] * c, components[1] * c)

	/**
	 * Normalize this vector in place.
	 */
	fun normalize() {
		val norm =
			1.0f / sqrt((components[0] * components[0] + components[1] * components[1]).toDouble()).toFloat()
		components[0] = components[0] * norm
		components[1] = components[1] * norm
	}

	operator fun plus(c: Float): Vector2 {
		return Vector2(components[0] + c, components[1] + c)
	}

	operator fun plus(v: Vector2): Vector2 {
		return Vector2(components[0] + v[0], components[1] + v[1])
	}

	fun set(vec: Vector2) {
		components[0] = vec[0]
		components[1] = vec[1]
	}

	fun setPosition(x: Float, y: Float) {
		components[0] = x
		components[1] = y
	}

	fun setLength(length: Float) {
		// Scales by the target over the current length: (3, 4) set to length 10 scales by 2 to (6,
		// 8).
		val scale =
			length / sqrt((components[0] * components[0] + components[1] * components[1]).toDouble()).toFloat()
		components[0] = components[0] * scale
		components[1] = components[1] * scale
	}

	override fun toString(): String {
		return "x:" + components[0] + " y:" + components[1]
	}

	operator fun times(scalar: Float): Vector2 {
		return Vector2(components[0] * scalar, components[1] * scalar)
	}

	/**
	 * Multiplies each axis separately: (2, 3) with (4, 5) gives (8, 15).
	 */
	fun componentwiseTimes(v: Vector2): Vector2 {
		return Vector2(components[0] * v[0], components[1] * v[1])
	}
}

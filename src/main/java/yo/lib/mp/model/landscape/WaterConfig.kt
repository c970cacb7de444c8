/*
 * Holds the shader parameters for one water surface and fills them from a landscape's JSON
 * description. readJson sets the camera, reflection, flow direction and color values, then applies
 * a preset of wave, speed and reflection constants chosen by the "type" string. computeProjection
 * turns fov, horizonLevel and reflectionShift into dirZ, angleX and biasY for a given height.
 * readJson reads dirZ when it picks the near normal map, so that choice follows whatever
 * computeProjection last stored. setIceParameters overwrites part of the preset, and clone makes
 * an independent copy that includes the color array, the macro set and the flow vector.
 */
package yo.lib.mp.model.landscape

import color.ColorUtil
import app.core.Log2
import gl.particles.Vector2
import math.MathUtil
import rs.lib.mp.json.JsonUtils
import kotlin.math.atan
import kotlin.math.tan
import kotlinx.serialization.json.JsonElement

class WaterConfig {
    var normals: String = "normal0.png"
    var angleX = .0f
    var camY = .0f
    var biasY = .0f
    var reflectionShift = .0f
    var dirZ = .0f
    var fresnelF0 = .0f
    var opacity = .0f
    var waveHeight = .0f
    var lengthyReflections = .0f
    var smoothReflections = .0f
    var smoothReflectionsMax = .0f
    var waterSpeed = .0f
    var waveFrequency = 1.0f

    var waterSpeedLf = 0.07f
    var lfWaveHeight = 0.1f
    var lfWaveFrequency = 0.1f
    var lfWaveChoppy = 0.25f
    var windSpeed = .0f
    var lfWindSpeed = .0f

    var unitsToMeters = 1f
    /**
     * RGBA components in 0..1, set by readJson or setIceParameters; clone reads it, so cloning
     * before either of those runs throws UninitializedPropertyAccessException.
     */
    lateinit var color: FloatArray
    var allowFoam = true

    /**
     * readJson adds USE_REAL_REFLECTION and OCEAN here but never removes entries, so a second
     * readJson call keeps the names added by the first.
     */
    var macros = mutableSetOf<String>()

    var fov = 90f
    var horizonLevel = .5f
    var flowDirection = Vector2()
    var useRealReflection = false
    var reflectionPercent = 1f
    var allowInteractive = true
    var type = Type.NEAR

    var flowDirectionType = FlowDirectionType.FREE

    /**
     * The color array, the macro set and the flow vector are copied, so later edits to the clone
     * do not reach this instance; every other field is a primitive, a String or an enum.
     */
    fun clone(): WaterConfig {
        val result = WaterConfig()
        result.normals = normals
        result.angleX = angleX
        result.camY = camY
        result.biasY = biasY
        result.reflectionShift = reflectionShift
        result.dirZ = dirZ
        result.fresnelF0 = fresnelF0
        result.opacity = opacity
        result.waveHeight = waveHeight
        result.lengthyReflections = lengthyReflections
        result.smoothReflections = smoothReflections
        result.smoothReflectionsMax = smoothReflectionsMax
        result.waterSpeed = waterSpeed
        result.waterSpeedLf = waterSpeedLf
        result.waveFrequency = waveFrequency
        result.lfWaveHeight = lfWaveHeight
        result.lfWaveFrequency = lfWaveFrequency
        result.lfWaveChoppy = lfWaveChoppy

        result.lfWindSpeed = lfWindSpeed
        result.windSpeed = windSpeed

        result.unitsToMeters = unitsToMeters
        result.allowFoam = allowFoam

        result.color = color.copyOf()

        result.macros = macros.toMutableSet()
        result.fov = fov
        result.horizonLevel = horizonLevel
        result.flowDirection = Vector2(flowDirection)
        result.useRealReflection = useRealReflection
        result.reflectionPercent = reflectionPercent
        result.allowInteractive = allowInteractive
        result.type = type
        result.flowDirectionType = flowDirectionType
        return result
    }

    /**
     * dirZ is the cotangent of half the field of view, and angleX is the camera tilt in degrees.
     * For example, with fov 90, dirZ is 1; with horizonLevel 150 and height 600, (150/600*2 - 1) =
     * -0.5 and angleX = -atan(-0.5), about 26.57.
     */
    fun computeProjection(height: Int) {
        dirZ = (1 / tan(MathUtil.degToRad(fov * 0.5))).toFloat()
        angleX = MathUtil.radToDeg(-atan((horizonLevel / height * 2 - 1) / dirZ)).toFloat()
        biasY = reflectionShift.toFloat() / height
    }

    fun readJson(json: JsonElement) {
        // This local String shadows the type property, which the when block below sets through
        // this.type. If getString returns null, the cast throws.
        val type = JsonUtils.getString(json, "type") as String
        fov = JsonUtils.getFloatOrDefault(json, "cameraFieldOfViewDegrees", 90f)
        horizonLevel = JsonUtils.getFloatOrDefault(json, "horizonLevel", .5f)
        // The altitude is read in meters; each known type branch below divides it by
        // unitsToMeters.
        camY = JsonUtils.getFloatOrDefault(json, "cameraAltitudeMeters", 2f)
        reflectionShift = JsonUtils.getFloatOrDefault(json, "reflectionShift", .0f)
        // Example: originalReflectionFraction 0.3 gives reflectionPercent 0.7, so
        // useRealReflection becomes true and the macro is added.
        reflectionPercent = 1f - JsonUtils.getFloatOrDefault(json, "originalReflectionFraction", 0.0f)

        // The ocean key wins when both keys are present. Ocean flow gets SEMICIRCLE and river flow
        // gets FIXED, each as the vector (0, -1) rotated by the negated angle.
        if (JsonUtils.hasKey(json, "oceanFlowDirectionDegrees")) {
            val degrees = JsonUtils.getFloatOrDefault(json, "oceanFlowDirectionDegrees", Float.NaN)
            flowDirection = Vector2(0f, -1f).rotated(-degrees)
            flowDirectionType = FlowDirectionType.SEMICIRCLE
        } else if (JsonUtils.hasKey(json, "riverFlowDirectionDegrees")) {
            val degrees = JsonUtils.getFloatOrDefault(json, "riverFlowDirectionDegrees", Float.NaN)
            flowDirection = Vector2(0f, -1f).rotated(-degrees)
            flowDirectionType = FlowDirectionType.FIXED
        } else {
            flowDirection = Vector2(.0f)
            flowDirectionType = FlowDirectionType.FREE
        }

        allowInteractive = true
        useRealReflection = reflectionPercent < 1 - 1E-6f

        if (useRealReflection) {
            macros.add("USE_REAL_REFLECTION")
        }

        val colorCode = JsonUtils.getString(json, "color")
        if (colorCode != null) {
            // The channels are unpacked from bits 16, 8 and 0, and alpha is forced to 1. For
            // example, a packed value 0xFF8000 gives 1.0, about 0.502, and 0.0.
            val c = ColorUtil.parseColor(colorCode, 0)
            color = FloatArray(4)
            color[0] = ((c shr 16) and 255).toFloat() / 255
            color[1] = ((c shr 8) and 255).toFloat() / 255
            color[2] = (c and 255).toFloat() / 255
            color[3] = 1.0f
        } else {
            color = floatArrayOf(.0f, .0f, .0f, 1.0f)
        }


        // An unknown type is only logged: the preset fields keep their earlier values and camY
        // stays in meters.
        when (type) {
            "near" -> {
                this.type = Type.NEAR
                fresnelF0 = 0.0f
                opacity = 0.75f
                lengthyReflections = 1.0f
                smoothReflections = 1.5f
                smoothReflectionsMax = 4.5f
                waterSpeed = 0.008f
                waveHeight = 0.2f
                waveFrequency = 0.3f
                windSpeed = 1.0f

                waterSpeedLf = 0.07f
                lfWaveHeight = 0.65f
                lfWaveFrequency = 0.1f
                lfWaveChoppy = 0.45f
                lfWindSpeed = 0.7f

                // dirZ exceeds 2.999 only when half the fov has a tangent below about 1/3, which
                // means a fov narrower than about 37 degrees.
                this.normals = if (dirZ > 2.999f) "normal02.png" else "normal0.png"
                this.unitsToMeters = 2f
                // With unitsToMeters 2, the default altitude of 2 m becomes 1 unit.
                this.camY /= this.unitsToMeters
                this.allowFoam = true
            }

            "far" -> {
                this.type = Type.FAR
                normals = "normal1.png"
                fresnelF0 = 0.2f
                opacity = 0.8f
                lengthyReflections = 1.0f
                smoothReflections = 1.0f
                smoothReflectionsMax = 10f
                waterSpeed = 0.005f
                waveHeight = 0.33f
                waveFrequency = 1f
                windSpeed = 0.5f

                waterSpeedLf = 0.07f
                lfWaveHeight = 0.65f
                lfWaveFrequency = 0.15f
                lfWaveChoppy = 0.42f
                lfWindSpeed = 0.9f

                this.unitsToMeters = 7.5f
                this.camY /= this.unitsToMeters
                this.allowFoam = true
            }

            "ocean" -> {
                this.type = Type.OCEAN
                normals = "normal11.png"
                fresnelF0 = 0.1f
                opacity = 0.85f
                lengthyReflections = 1.0f
                smoothReflections = 1.0f
                smoothReflectionsMax = 10f
                waterSpeed = 0.01f
                waveHeight = 0.3f
                waveFrequency = 1f
                windSpeed = 0.5f

                waterSpeedLf = 0.07f
                lfWaveHeight = 0.65f
                lfWaveFrequency = 0.15f
                lfWaveChoppy = 0.4f
                lfWindSpeed = 1.2f

                this.unitsToMeters = 7.5f
                this.camY /= this.unitsToMeters
                this.allowFoam = true
                this.macros.add("OCEAN")
            }

            else -> Log2.log("Unknown water type: $type")
        }
    }

    /**
     * Overrides only these wave, reflection, opacity, foam and color fields; speeds, wind,
     * low-frequency waves and the macros keep the values readJson set.
     */
    fun setIceParameters() {
        this.waveFrequency = 0.5f
        this.waveHeight = 0.14f
        this.lengthyReflections = 0.8f
        this.smoothReflections = 10.0f
        this.fresnelF0 = 0.0f
        this.opacity = 1.0f
        this.allowFoam = false
        // The color is fixed and unpacked the same way as in readJson, with alpha forced to 1.
        val c = ColorUtil.parseColor("e8f9ff", 0)
        this.color = FloatArray(4)
        this.color[0] = ((c shr 16) and 255).toFloat() / 255
        this.color[1] = ((c shr 8) and 255).toFloat() / 255
        this.color[2] = (c and 255).toFloat() / 255
        this.color[3] = 1.0f
    }

    enum class Type {
        NEAR, FAR, OCEAN
    }

    enum class FlowDirectionType {
        FREE, SEMICIRCLE, FIXED
    }
}

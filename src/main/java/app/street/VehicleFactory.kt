/*
 * Base for factories that build car actors for street life, with shared helpers for light and
 * heavy cars and a weather check that subclasses can use when choosing between them.
 */
package app.street

import random.RandomSource
import valrarex.CarActor
import valrarex.HeavyCar
import valrarex.LightCar

/**
 * Vehicle factory.
 *
 */
public abstract class VehicleFactory(@JvmField protected val streetLife: StreetLife) {

   abstract fun createCar(): CarActor

    protected fun createLightCar(): LightCar {
        val car = LightCar(streetLife)
        // Every light car gets the same glare and starts with headlights on.
        car.getGlare().set(0.15F, 0.2F)
        car.setHeadlightsOn(true)
        return car
    }

    protected fun createHeavyCar(): CarActor {
        val car = HeavyCar(streetLife)
        // Only about one heavy car in five gets a glare set; the rest keep their default glare.
        if (RandomSource.Default.nextDouble() < 0.2) {
            car.getGlare().set(0.3F, 0.3F)
        }
        return car
    }

    protected fun isWarmAndDry(): Boolean {
        val weather = streetLife.context.weatherModel
        val feelsLikeTemperature = weather.feelsLikeTemperature
        // Below 20 the answer is false whatever the sky. At 20 or above, it is true only when no
        // precipitation is present.
        if (feelsLikeTemperature.safeValue < 20) {
            return false
        }

        val skyParams = weather.sky
        val precipitation = skyParams.precipitation
        return !precipitation.have()
    }

}

/*
 * Builds random street vehicles for the factory's createCar by picking one entry from a weighted
 * list of constructor lambdas. Each lambda builds one vehicle and may set options on it, some of
 * them at random. The chosen result is cast to CarActor and has ensureSizeSet called on it before
 * it is handed back.
 */
package app.town

import app.random.RandomUtils
import app.random.WeightedCode
import app.street.StreetLife
import app.street.VehicleFactory
import valrarex.Bicycle
import valrarex.BusSymbol
import valrarex.CarActor
import valrarex.Motorcycle
import valrarex.Scooter
import valrarex.TaxiSymbol
import valrarex.Van
import valrarex.WvBugSymbol
import kotlin.random.Random

class VehicleSpawner(
    streetLife: StreetLife
) : VehicleFactory(streetLife) {
    /**
     * The weights total 0.9. WvBugSymbol's 0.2 is twenty times the 0.01 given to Scooter.
     * BusSymbol has two entries: a plain one at 0.2 and a preset variant at 0.01.
     */
    val weightedFactories: List<WeightedCode> = listOf(
        WeightedCode(0.2f) {
            WvBugSymbol(streetLife)
        },
        WeightedCode(0.2f) {
            BusSymbol(streetLife)
        },
        WeightedCode(0.1f) {
            Motorcycle(streetLife)
        },
        WeightedCode(0.1f) {
            val result = TaxiSymbol(streetLife)
            result.lightsOn = true
            result
        },
        WeightedCode(0.2f) {
            Van(streetLife)
        },
        WeightedCode(0.05f) {
            val result = Bicycle(streetLife)
            // A coin flip, so about half of the bicycles start facing left.
            if (Random.nextDouble() < 0.5) {
                result.setFacingLeft(true)
            }
            result
        },
        WeightedCode(0.01f) {
            val result = Scooter(streetLife)
            if (Random.nextDouble() < 0.5) {
                result.sirenOn = true
            }
            result
        },
        WeightedCode(0.01f) {
            // A rarer bus that already faces left and moves, with its seat offset moved to (0.15,
            // 0.2).
            val result = BusSymbol(streetLife)
            result.setFacingLeft(true)
            result.setMoving(true)
            result.seatOffset.setPosition(0.15f, 0.2f)
            result
        },
        WeightedCode(0.01f) {
            createLightCar()
        },
        WeightedCode(0.02f) {
            createHeavyCar()
        }
    )

    override fun createCar(): CarActor {
        // Every lambda must return a CarActor, or this cast throws ClassCastException.
        val result = RandomUtils.weightedChoice(weightedFactories) as CarActor
        result.ensureSizeSet()
        return result
    }

}

/*
 * Builds a car actor for each request. In warm, dry weather, a variant-1 Morris Minor is forced
 * 10% of the time. Otherwise one entry is drawn from a weighted list and its lambda is called.
 * createCar makes sure the chosen car has a size before returning it.
 */
package americana.street

import app.random.RandomUtils
import app.random.WeightedCode
import app.street.StreetLife
import app.street.VehicleFactory
import valrarex.BusSymbol
import valrarex.CarActor
import valrarex.FordCrownSymbol
import valrarex.HippobusSymbol
import valrarex.LorrySymbol
import valrarex.MorrisMinorSymbol
import valrarex.MustangSymbol
import valrarex.PobedaSymbol
import valrarex.PoliceCar
import valrarex.SchoolBusSymbol
import valrarex.TaxiSymbol
import valrarex.WvBugSymbol
import random.RandomSource

class WeightedStreetActors(streetLife: StreetLife) : VehicleFactory(streetLife) {

	/**
	 * Each entry holds a lambda, so every pick builds a fresh actor. The weights add up to 1.45,
	 * so if the draw is proportional, a Pobeda comes out about 0.2/1.45, or roughly 14%, of the
	 * time.
	 */
	private val weightedActors: MutableList<WeightedCode> = mutableListOf(
		WeightedCode(0.2f) { PobedaSymbol(streetLife) },
		WeightedCode(0.2f) {
			MustangSymbol(streetLife).apply {
				// Picks variant 1 or 0 with the same call each time.
				variant = RandomUtils.randomElementOf(intArrayOf(1, 0))
				getSize().set(0.1f, 0.3f)
			}
		},
		WeightedCode(0.1f) { FordCrownSymbol(streetLife) },
		WeightedCode(0.1f) { MorrisMinorSymbol(streetLife) },
		WeightedCode(0.1f) { MorrisMinorSymbol(streetLife).apply { state = 2 } },
		WeightedCode(0.1f) { TaxiSymbol(streetLife).apply { lightsOn = false } },
		WeightedCode(0.05f) { WvBugSymbol(streetLife) },
		WeightedCode(0.05f) { PoliceCar(streetLife) },
		WeightedCode(0.2f) { TaxiSymbol(streetLife).apply { lightsOn = true } },
		WeightedCode(0.05f) { LorrySymbol(streetLife).apply { decorationWeights[LorrySymbol.hotDogKey] = 0.6f } },
		WeightedCode(0.05f) { BusSymbol(streetLife) },
		WeightedCode(0.01f) { HippobusSymbol(streetLife).apply { if (RandomSource.Default.nextDouble() < 0.5) police = true } },
		WeightedCode(0.1f) { SchoolBusSymbol(streetLife) },
		WeightedCode(0.03f) {
			FordCrownSymbol(streetLife).apply {
				police = true
				setLightsOn(true)
				getSize().set(0.15f, 0.2f)
			}
		},
		WeightedCode(0.01f) { createLightCar() },
		WeightedCode(0.1f) { createHeavyCar() }
	)


	/**
	 * In warm, dry weather, only 90% of calls reach the weighted list.
	 */
	private fun pickActor(): CarActor {
		if (isWarmAndDry() && RandomSource.Default.nextDouble() < 0.1) {
			return MorrisMinorSymbol(streetLife).apply { state = 1 } as CarActor
		}
		return RandomUtils.pickWeighted(weightedActors) as CarActor
	}


	/**
	 * ensureSizeSet runs on every car, including the forced Morris Minor.
	 */
	override fun createCar(): CarActor {
		val car = pickActor()
		car.ensureSizeSet()
		return car
	}

}

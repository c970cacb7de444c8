/*
 * Maps each location id to a factory object that builds a new landscape per call, registering all
 * of them on the context's builder registry. It also sets UrlFactory as the context's factory for
 * photo landscapes built from a URL. The americana and town ids both build a TownScene, but each
 * from a different package.
 */
package location

import landscape.LandscapeContext

object LocationRegistry {
    fun registerLocations(context: LandscapeContext) {
        val registry = context.builderRegistry

        registry.registerBuilder("com.yowindow.village", VillageFactory)
        registry.registerBuilder("com.yowindow.village2", Village2Factory)
        registry.registerBuilder("com.yowindow.sky", SkyFactory)
        registry.registerBuilder("com.yowindow.town", TownFactory)
        registry.registerBuilder("com.yowindow.seaside", SeasideFactory)
        registry.registerBuilder("com.yowindow.airport", AirportFactory)
        registry.registerBuilder("com.yowindow.oriental", OrientalFactory)
        registry.registerBuilder("com.yowindow.valley", ValleyFactory)
        registry.registerBuilder("com.yowindow.americana", AmericanaFactory)
        registry.registerBuilder("com.yowindow.station", StationFactory)
        registry.registerBuilder("com.yowindow.ocean", OceanFactory)

        context.photoLandscapeFactory = UrlFactory
    }
}

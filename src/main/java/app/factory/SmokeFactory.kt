/*
 * Maps each named effect kind to a fixed sheet class built from the given texture; the declared
 * return type is a wider supertype than the class that is actually constructed.
 */
package app.factory

import app.sky.clouds.AbstractCloudSheet
import app.sky.clouds.CloudSheetLayer
import landscape.precipitation.ParticleSheet
import landscape.precipitation.RainSheet
import landscape.precipitation.SnowSheet
import landscape.precipitation.SnowSheet2
import rs.lib.mp.pixi.Texture
import sky.stars.AbstractStarSheet
import sky.stars.StarSheet

object SmokeFactory {
    fun createSmoke(texture: Texture): AbstractCloudSheet = CloudSheetLayer(texture)

    fun createSteam(texture: Texture): ParticleSheet = RainSheet(texture)

    fun createCloud(texture: Texture): SnowSheet2 = SnowSheet(texture)

    fun createMist(texture: Texture): AbstractStarSheet = StarSheet(texture)
}

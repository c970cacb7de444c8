/*
 * Sun graphic made of a body disc, which uses the moon_back region, with a crown image over it,
 * both pivoted at their centres so SunBox can place and scale them around the sun point.
 */
package moon

import rs.lib.mp.pixi.AtlasRegionMap
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureBitmap

public class SunSprite(atlas: AtlasRegionMap) : DisplayObjectContainer() {
    public val body: TextureBitmap
    public val crown: TextureBitmap

    init {
        name = "Sun"

        body = TextureBitmap(atlas.getRegion("moon_back"))
        body.pivotX = body.width / 2f
        body.pivotY = body.height / 2f
        body.scaleX = 1f
        body.scaleY = 1f
        addChild(body)

        crown = TextureBitmap(atlas.getRegion("crown"))
        crown.pivotX = crown.width / 2
        crown.pivotY = crown.height / 2
        crown.scaleX = 1f
        crown.scaleX = 1f
        addChild(crown)
    }
}

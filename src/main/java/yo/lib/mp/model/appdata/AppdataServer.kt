/*
 * Builds the directory names, relative paths and URLs used for appdata downloads. SERVER_URL and
 * LANDSCAPE_ROOT_URL are computed on each read from YoModel.rootDomain, so they follow any change
 * to that domain. For example, "x.jpg" becomes the relative path "landscape/x.jpg".
 */
package yo.lib.mp.model.appdata

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds

object AppdataServer {

    const val LANDSCAPE_DIR_NAME = "landscape"
    const val WATER_DIR_NAME = "water"
    const val WATER_NORMAL_NAME = "normal"
    const val WATER_ICE_NAME = "ice"
    const val WATER_OCEAN_SOUND_PACK_NAME = "ocean_sound_pack"
    const val WATER_ANIMATION_NAME = "anim"

    const val LOCAL_DIR_NAME = "appdata"
    /**
     * Resolves to "appdata/landscape".
     */
    const val LOCAL_LANDSCAPE_ROOT_PATH = LOCAL_DIR_NAME + "/" + LANDSCAPE_DIR_NAME
    val LANDSCAPE_ROOT_URL: String get() = SERVER_URL + "/" + LANDSCAPE_DIR_NAME

    const val FLAG_256_PATH = "flag/256"

    val SERVER_URL: String get() = "https://appdata." + YoModel.rootDomain


    @JvmStatic
    fun buildRelativePathForLandscapeResource(resourcePath: String): String {
        return "$LANDSCAPE_DIR_NAME/$resourcePath"
    }

    @JvmStatic
    fun resolveNativeLandscapePath(landscapeId: String) : String {
        val newId = NativeLandscapeIds.oldIdToNewId(landscapeId)
        return NativeLandscapeIds.findShortId(newId)
    }
}

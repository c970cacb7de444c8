/*
 * Maps type names to factories that decode a ByteBuffer into a wrapper: a texture atlas, a display
 * object or an armature. The map is filled once when the object is initialized, and callers look
 * up a factory by name and pass it the raw data.
 */
package app.function

import app.armature.data.ArmatureDisplayObject
import app.armature.data.ArmatureRoot
import alrorel.wrapper.ArmatureBase
import alrorel.wrapper.ArmatureWrapper
import alroRel.objects.fb.FbArmature
import java.nio.ByteBuffer

object FbDobRegistry {

    private val factories = mutableMapOf<String, FbObjectFactory>()

    init {
        factories["FbTextureAtlas"] = object : FbObjectFactory {
            override fun create(data: Any): FbAtlas {
                // The data must be a ByteBuffer; any other type throws ClassCastException.
                return FbAtlasImpl(ArmatureRoot.fromBuffer(data as ByteBuffer))
            }
        }
        factories["FbDisplayObject"] = object : FbObjectFactory {
            override fun create(data: Any): FbDob {
                return FbDisplayObject(ArmatureDisplayObject.fromBuffer(data as ByteBuffer))
            }
        }
        factories["FbArmature"] = object : FbObjectFactory {
            override fun create(data: Any): ArmatureBase {
                return ArmatureWrapper(FbArmature.getRootAsFbArmature(data as ByteBuffer))
            }
        }
    }

    /**
     * Hands back the same map typed as read-only, so callers cannot add entries through this
     * reference.
     */
    fun getFactories(): Map<String, FbObjectFactory> {
        return factories
    }

}

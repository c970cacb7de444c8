/*
 * Base for parts that react to the landscape context's change events, but only while active.
 * setActive subscribes the shared listener when turned on and removes it when turned off. Each
 * event is handed to the subclass's onContextEvent.
 */
package landscape2

import landscape.LandscapeContext
import app.ui3.ContainerPart
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.ObjectEventListener
import app.sound.MathUtils

abstract class LandscapeElement(private val context: LandscapeContext) : ContainerPart() {


        val soundManager: MathUtils
            get() {
                return context.soundManager;
            }

        override fun isActive(): Boolean {
            return super.isActive()
        }


        override fun setActive(value: Boolean) {
            // Repeating the current state returns early, so the listener is never added twice or
            // removed when absent.
            if (super.isActive() == value) {
                return
            }
            super.setActive(value)
            if (value) {
                context.changeEvent.add(listener)
            } else {
                context.changeEvent.remove(listener)
            }
        }


        /**
         * The same instance is added and removed, which is what lets the removal find it.
         */
        private val listener: ObjectEventListener<Any?> = ObjectEventListener {
            onContextEvent(it as DataEvent)
        }


        protected abstract fun onContextEvent(
            event: DataEvent
        )


        protected fun getLandscapeContext(): LandscapeContext {
            return context;
        }

}

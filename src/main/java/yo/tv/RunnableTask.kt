/*
 * Adapts a Runnable to a Kotlin function type by calling run.
 */
package yo.tv

internal class RunnableTask(private val runnable: Runnable) : () -> Unit {
    override fun invoke() {
        runnable.run()
    }
}

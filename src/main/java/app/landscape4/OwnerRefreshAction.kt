/*
 * Each invocation calls setState2(3, 0) on the AvatarHandController passed in.
 */
package app.landscape4

internal class OwnerRefreshAction(private val owner: AvatarHandController) : () -> Unit {
    override fun invoke() {
        owner.setState2(3, 0)
    }
}

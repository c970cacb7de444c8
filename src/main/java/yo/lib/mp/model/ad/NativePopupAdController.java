/*
 * Abstract popup ad controller whose subclasses implement disposal and dialog opening with an
 * optional callback.
 */
package yo.lib.mp.model.ad;

import kotlin.jvm.functions.Function0;

public abstract class NativePopupAdController {
    public abstract void dispose();

    public abstract void openDialog(Function0 function0);

    public final void openDialog() {
        openDialog(null);
    }
}

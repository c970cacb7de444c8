package signin;

import android.content.Intent;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Sign-in controller contract.
 */
public interface SignInController {
    /**
     * Registers the callback for the sign-in flow.
     */
    void setCallback(Function0<Unit> callback);

    /**
     * Builds a nonce from the given raw value.
     */
    String buildNonce(String rawNonce);

    /**
     * Creates the Intent that starts the sign-in flow.
     */
    Intent getSignInIntent();

    /**
     * Transforms the returned Intent into a SignInResult.
     */
    SignInResult getSignInResultFromIntent(Intent data);
}

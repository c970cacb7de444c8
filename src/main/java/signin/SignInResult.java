/*
 * Holds an id token and a display name, both null on construction; only the display name has a
 * setter here.
 */
package signin;

/**
 * DTO for sign-in results.
 */
public final class SignInResult {
    private String idToken;
    private String displayName;

    public final String getIdToken() {
        return idToken;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}

// Stand-in for a Google sign-in result (see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
    private final boolean success;

    public GoogleSignInResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}

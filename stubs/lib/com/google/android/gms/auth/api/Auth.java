// Stand-in for Google sign-in's Auth entry point: no Google Play services here (see GoogleSignIn).
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public class Auth {
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static class SignInApi {
        /**
         * A result that carries an account signs that account in; any other result fails.
         */
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String email = data == null ? null : data.getStringExtra(GoogleSignIn.EXTRA_ACCOUNT);
            if (email != null) {
                GoogleSignIn.signIn(email);
            }
            return new GoogleSignInResult(email != null);
        }
    }
}

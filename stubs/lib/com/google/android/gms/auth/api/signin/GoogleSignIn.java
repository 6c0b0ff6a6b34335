// Stand-in for Google sign-in: no Google Play services or Google account service here. The
// sign-in intent is one the host answers; an answer with an account signs it in, and the account
// is then kept in the app's own preferences as the device would keep it.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ACCOUNT = "googleSignInAccount";
    private static final String PREFS = "google_sign_in";

    /**
     * Signed in from a result intent, which carries no context: written to the preferences at the
     * next look-up.
     */
    private static String pendingEmail = null;

    public static synchronized void signIn(String email) {
        pendingEmail = email;
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (pendingEmail != null) {
            preferences.edit().putString("account", pendingEmail).commit();
            pendingEmail = null;
        }
        String email = preferences.getString("account", null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static class GoogleSignInClient {
        public Intent getSignInIntent() {
            return new Intent(ACTION_SIGN_IN);
        }
    }
}

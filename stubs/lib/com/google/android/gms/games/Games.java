// Stand-in for Google Play Games: no Play Games service here. Event counts and submitted scores are
// kept on the device, per signed-in account, in the app's preferences.
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class Games {
    static SharedPreferences storage(Context context, GoogleSignInAccount account) {
        return context.getSharedPreferences("play_games_" + account.getEmail(), Context.MODE_PRIVATE);
    }

    public static EventsClient getEventsClient(Context context, GoogleSignInAccount account) {
        return new EventsClient(storage(context, account));
    }

    public static LeaderboardsClient getLeaderboardsClient(Context context, GoogleSignInAccount account) {
        return new LeaderboardsClient(storage(context, account));
    }
}

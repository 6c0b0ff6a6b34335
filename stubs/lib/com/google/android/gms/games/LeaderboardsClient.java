// Stand-in for the Play Games leaderboards client (see Games): keeps the best score per leaderboard.
package com.google.android.gms.games;

import android.content.SharedPreferences;

public class LeaderboardsClient {
    private final SharedPreferences storage;

    LeaderboardsClient(SharedPreferences storage) {
        this.storage = storage;
    }

    public void submitScore(String leaderboardId, long score) {
        String key = "leaderboard_" + leaderboardId;
        if (!storage.contains(key) || storage.getLong(key, 0) < score) {
            storage.edit().putLong(key, score).apply();
        }
    }
}

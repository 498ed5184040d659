/*
 * Stand-in for Google Play Games sign-in and achievements (play-services-games is not served).
 * The device has one Google account, made on first use and kept; the sign-in screen answers it
 * with its player's name and photo address, and the achievements of the signed-in player are
 * recorded on the device.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.Random;

public class PlayGames {

    private static final String TAG = "PlayGames";
    private static final String EXTRA_PLAYER_ID = "playerId";

    public static class Player {
        private final String playerId;

        Player(String playerId) {
            this.playerId = playerId;
        }

        public String getPlayerId() {
            return playerId;
        }

        /**
         * Made from the id here; Play Games gives the player's chosen name.
         */
        public String getDisplayName() {
            return "Player " + playerId.substring(playerId.length() - 4);
        }

        public String getIconImageUrl() {
            return "https://games.example/photo/" + playerId + ".png";
        }
    }

    /** The sign-in screen; started for result, it answers RESULT_OK with the device's account. */
    public static class SignInActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_PLAYER_ID, deviceAccount(this)));
            finish();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("PlayGames", Context.MODE_PRIVATE);
    }

    private static String deviceAccount(Context context) {
        String account = prefs(context).getString("deviceAccount", null);
        if (account == null) {
            account = String.valueOf(100000000000L + new Random().nextInt(Integer.MAX_VALUE));
            prefs(context).edit().putString("deviceAccount", account).commit();
        }
        return account;
    }

    public static Intent getSignInIntent(Context context) {
        return new Intent(context, SignInActivity.class);
    }

    /** The player of a sign-in result, now signed in; null for a cancelled sign-in. */
    public static Player getPlayer(Context context, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra(EXTRA_PLAYER_ID) == null) {
            return null;
        }
        prefs(context).edit().putString("signedIn", data.getStringExtra(EXTRA_PLAYER_ID)).commit();
        return new Player(data.getStringExtra(EXTRA_PLAYER_ID));
    }

    /** The player signed in on this device, or null. */
    public static Player getSignedInPlayer(Context context) {
        String playerId = prefs(context).getString("signedIn", null);
        return playerId == null ? null : new Player(playerId);
    }

    public static void unlockAchievement(Context context, String id) {
        incrementAchievement(context, id, -1);
    }

    /** Adds steps to the signed-in player's achievement; -1 unlocks it. */
    public static void incrementAchievement(Context context, String id, int steps) {
        Player player = getSignedInPlayer(context);
        if (player == null) {
            Log.i(TAG, "achievement " + id + " ignored: no player signed in");
            return;
        }
        String key = "achievement|" + player.getPlayerId() + "|" + id;
        int recorded = prefs(context).getInt(key, 0);
        prefs(context).edit().putInt(key, steps < 0 ? -1 : recorded < 0 ? -1 : recorded + steps).commit();
    }

    /** The steps recorded for the signed-in player's achievement, -1 when unlocked. */
    public static int getAchievementSteps(Context context, String id) {
        Player player = getSignedInPlayer(context);
        return player == null ? 0 : prefs(context).getInt("achievement|" + player.getPlayerId() + "|" + id, 0);
    }
}

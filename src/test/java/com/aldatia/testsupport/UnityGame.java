package com.aldatia.testsupport;

import static com.aldatia.testsupport.TestPlatform.idleUntil;

import com.aldatia.sdk.android.LaunchActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** LaunchActivity as Unity launches it, and the answers Unity gets. */
public final class UnityGame {

    public static LaunchActivity launch() {
        // Messages are added from other threads, so the list is only touched under its lock.
        // Clearing it keeps an earlier test's answers from being read.
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        return Robolectric.buildActivity(LaunchActivity.class).setup().get();
    }

    /** The next answer sent to Unity, once it has come. */
    public static JSONObject nextAnswer() throws Exception {
        idleUntil(() -> !UnityPlayer.messages.isEmpty());
        synchronized (UnityPlayer.messages) {
            // Element 2 of each message holds the JSON answer; answers are taken oldest first.
            return new JSONObject(UnityPlayer.messages.remove(0)[2]);
        }
    }

    /** Signs the player in as the game does at its start, waiting for the platform's answer. */
    public static void signIn(LaunchActivity game) {
        game.nsNewClient_RefreshToken();
        // Sign-in counts as done once LocalData holds a non-empty game uid.
        idleUntil(() -> com.aldatia.authclient_three.LocalData.getNPGameUid(game, false).length() > 0);
    }
}

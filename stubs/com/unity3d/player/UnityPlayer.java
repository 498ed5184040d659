/*
 * Stand-in for Unity's player (the engine is not rebuilt here): the activity Unity runs in, and
 * UnitySendMessage, which keeps and prints every message sent to the game's objects.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    /** every message sent, as {gameObject, method, message}, oldest first */
    public static final List<String[]> messages = new ArrayList<>();

    /**
     * Kept only; Unity calls that object's method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (messages) {
            messages.add(new String[] {gameObject, method, message});
        }
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}

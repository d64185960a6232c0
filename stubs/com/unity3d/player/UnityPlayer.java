/*
 * Stand-in for the Unity engine's com.unity3d.player.UnityPlayer, which is not rebuilt here.
 * It holds the activity that Unity runs in, and keeps and prints each message sent to Unity's scripts.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message as "gameObject method message", in the order they were sent. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + " " + method + " " + message;
        messages.add(line);
        System.out.println("UnitySendMessage: " + line);
    }
}

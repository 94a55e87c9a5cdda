// Stand-in for the Unity player, which no registry serves: it holds the current activity and
// writes each message meant for a game object to the log under the tag "UnityPlayer", as
// "GameObject.Method message", where the example host and the tests read it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Unlike Unity's, UnitySendMessage here calls no game object method.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + " " + message);
    }
}

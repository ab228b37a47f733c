// Stand-in for the Unity engine's player, which a game's build brings: only the members the plug-in calls.
// UnitySendMessage logs each message under the tag "Unity" instead of handing it to a game object.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}

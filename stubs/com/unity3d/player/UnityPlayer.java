package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's player: the engine is not part of this build. A message for a
 * Unity object is written to the log under the tag "Unity" as "object.method: message".
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}

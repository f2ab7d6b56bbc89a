// Stand-in for Unity's player (the engine is not rebuilt here). It lets the activity start, and
// UnitySendMessage writes what Unity would receive to Android's log under the tag "Unity".
package com.unity3d.player;

import android.content.Context;
import android.util.Log;

public class UnityPlayer {
    public UnityPlayer(Context context) {
    }

    public void quit() {
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}

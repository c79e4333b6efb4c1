// Stand-in for the Unity engine's UnityPlayer, which is not served here: it holds the activity
// that the game runs in and prints each message to the game as one line.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        System.out.println(gameObject + "." + methodName + ": " + message);
    }
}

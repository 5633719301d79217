/*
 * Stand-in for Unity's player class (Unity isn't rebuilt here): only the static field currentActivity,
 * the game's Activity, which Unity sets and SharkLog.initializeFromCSharp reads.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    public static Activity currentActivity;
}

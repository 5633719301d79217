/*
 * Checks initializeFromCSharp, which takes its context from the Activity in
 * UnityPlayer.currentActivity. Naming a player class that does not exist leaves SharkLog
 * uninitialized, while the default form initializes and uses that Activity's files directory.
 */
package com.tencent.slog.sharklog;

import static org.junit.Assert.*;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharkUnityStartTest
{
    @Test
    public void startsFromThePlayerActivityNotFromAMissingClass() {
        SharkLog.setReportHost("127.0.0.1");
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // initializeFromCSharp reads this field for the game's Activity.
        UnityPlayer.currentActivity = activity;
        // A player class name that cannot be loaded must stop initialization.
        SharkLog.initializeFromCSharp("unity-client", "com.example.NoSuchPlayer");
        assertFalse(SharkLog.getIsInitialized());

        // The one-argument form uses the default player class.
        SharkLog.initializeFromCSharp("unity-client");
        assertEquals("unity-client", SharkLog.getStrConfig("id4client"));
        assertEquals(activity.getFilesDir().getAbsolutePath(), SharkLog.getStrConfig("tombstonePath"));
    }
}

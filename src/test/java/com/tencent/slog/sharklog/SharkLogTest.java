/*
 * Checks the configuration kept by SharkLog across initialization, and the add, update, query and
 * remove rules for custom key-value pairs.
 */
package com.tencent.slog.sharklog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharkLogTest
{
    @Test
    public void startFillsConfigsKeepsThoseSetBeforeAndRefusesNullId() {
        assertNull(SharkLog.getStrConfig("reportHost"));
        assertEquals(0, SharkLog.getIntConfig("reportPort"));
        SharkLog.setReportHost("localhost");
        // The last host set before initialization wins.
        SharkLog.setReportHost("127.0.0.1");
        SharkLog.setReportPort(7002);
        Application app = RuntimeEnvironment.getApplication();
        // A null client id leaves SharkLog uninitialized, with no tombstone path set.
        SharkLog.initializeFromJava(app, null);
        assertFalse(SharkLog.getIsInitialized());
        assertNull(SharkLog.getStrConfig("tombstonePath"));

        // Gives the package a versionName so initialization has one to read.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.5";
        SharkLog.initializeFromJava(app, "client-1", SharkLog.DUMP_REGS, SharkLog.DUMP_STACK, SharkLog.DUMP_LOGCAT);
        assertTrue(SharkLog.getIsInitialized());
        assertEquals("client-1", SharkLog.getStrConfig("id4client"));
        assertEquals("2.5", SharkLog.getStrConfig("versionName"));
        assertEquals("127.0.0.1", SharkLog.getStrConfig("reportHost"));
        assertEquals(7002, SharkLog.getIntConfig("reportPort"));
        // No path was set, so reportPath takes its default "/crashes".
        assertEquals("/crashes", SharkLog.getStrConfig("reportPath"));
        assertEquals(SharkLog.DUMP_REGS, SharkLog.getIntConfig("nativeDumpConfig"));
        // Tombstones go to the application's files directory.
        assertEquals(app.getFilesDir().getAbsolutePath(), SharkLog.getStrConfig("tombstonePath"));
    }

    @Test
    public void customPairsFollowTheirRules() {
        assertTrue(SharkLog.appendCustomPair("level", "1"));
        // Appending fails when the key already exists, just as updating fails when the key is
        // missing.
        assertFalse(SharkLog.appendCustomPair("level", "2"));
        assertFalse(SharkLog.updateCustomPair("missing", "x"));
        assertTrue(SharkLog.updateCustomPair("level", "3"));
        assertTrue(SharkLog.appendOrUpdateCustomPair("scene", "menu"));
        assertEquals("3", SharkLog.queryCustomPair("level"));
        assertEquals("menu", SharkLog.queryCustomPair("scene"));
        assertTrue(SharkLog.removeCustomPair("level"));
        // Removal succeeds only once per key, after which the query returns null.
        assertFalse(SharkLog.removeCustomPair("level"));
        assertNull(SharkLog.queryCustomPair("level"));
    }
}

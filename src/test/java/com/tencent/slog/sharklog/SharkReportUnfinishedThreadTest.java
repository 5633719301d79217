/*
 * Checks that startReportUnfinishedThread uploads and deletes leftover tombstones in the tombstone
 * directory, leaves other files alone, and keeps a tombstone whose upload fails.
 */
package com.tencent.slog.sharklog;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import stubs.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class SharkReportUnfinishedThreadTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void earlierTombstonesAreSentThenRemovedUnsentOnesAndOtherFilesStay() throws Exception {
        HttpServer server = ReportServer.start(0, tmp.getRoot());
        SharkLog.setReportHost("127.0.0.1");
        SharkLog.setReportPort(server.getAddress().getPort());
        SharkLog.initializeFromJava(RuntimeEnvironment.getApplication(), "unfinished-client");
        File dir = new File(SharkLog.getStrConfig("tombstonePath"));
        // Matches the tombstone name shape "sharklog-<epoch seconds>-42-1-java", dated 100 seconds
        // in the past.
        File earlier = new File(dir, "sharklog-" + (System.currentTimeMillis() / 1000 - 100) + "-42-1-java");
        Files.write(earlier.toPath(), "earlier report".getBytes());
        Files.write(new File(dir, "notes.txt").toPath(), "not a report".getBytes());

        // A delay of 0 starts the scan at once.
        SharkLog.startReportUnfinishedThread(0);
        // Polls every 100 ms for up to 10 seconds until the tombstone is gone.
        for (int i = 0; i < 100 && earlier.exists(); i++) {
            Thread.sleep(100);
        }
        server.stop(0);
        assertArrayEquals(new String[]{"notes.txt"}, dir.list());
        // The server stored the tombstone's content unchanged.
        assertEquals("earlier report", new String(Files.readAllBytes(tmp.getRoot().listFiles()[0].toPath())));

        // The server was stopped above, so this second tombstone cannot be sent and must remain.
        Files.write(earlier.toPath(), new byte[1]);
        SharkLog.startReportUnfinishedThread(0);
        Thread.sleep(2000);
        assertTrue(earlier.exists());
    }
}

/*
 * Checks how SharkLog handles an uncaught Java exception. Injecting before initialization leaves
 * the earlier default handler in place, while injecting after it installs a handler once. A crash
 * is uploaded to a local report server, its tombstone is removed, and the earlier handler still
 * runs. With the server stopped, the tombstone stays.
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
public class SharkJavaCrashTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void uncaughtExceptionIsSentThenRemovedAndKeptWhenNotSent() throws Exception {
        Throwable[] seenByEarlier = new Throwable[1];
        Thread.UncaughtExceptionHandler earlier = (thread, exp) -> seenByEarlier[0] = exp;
        Thread.setDefaultUncaughtExceptionHandler(earlier);
        SharkLog.injectJavaExceptionHandler();
        // Before initializeFromJava, injection must not replace the existing handler.
        assertSame(earlier, Thread.getDefaultUncaughtExceptionHandler());

        HttpServer server = ReportServer.start(0, tmp.getRoot());
        SharkLog.setReportHost("127.0.0.1");
        SharkLog.setReportPort(server.getAddress().getPort());
        SharkLog.initializeFromJava(RuntimeEnvironment.getApplication(), "java-crash-client");
        SharkLog.appendCustomPair("stage", "b");
        SharkLog.injectJavaExceptionHandler();
        Thread.UncaughtExceptionHandler injected = Thread.getDefaultUncaughtExceptionHandler();
        // A second injection after initialization must keep the same handler rather than wrapping
        // it again.
        SharkLog.injectJavaExceptionHandler();
        assertSame(injected, Thread.getDefaultUncaughtExceptionHandler());

        crashOnNewThread("boom on a worker");
        // The server stores each upload as a new file in the temp folder, and this is the only one
        // so far.
        String report = new String(Files.readAllBytes(tmp.getRoot().listFiles()[0].toPath()));
        assertTrue(report, report.contains("java.lang.IllegalStateException: boom on a worker"));
        assertTrue(report, report.contains("id4client = java-crash-client") && report.contains("stage = b"));
        // The earlier handler still receiving the exception shows that SharkLog's handler chains
        // to it.
        assertNotNull(seenByEarlier[0]);
        File tombstones = new File(SharkLog.getStrConfig("tombstonePath"));
        // A successful upload deletes the tombstone.
        assertEquals(0, tombstones.list().length);

        server.stop(0);
        crashOnNewThread("no server");
        // With no server to accept it, the crash's tombstone is left on disk.
        assertEquals(1, tombstones.list().length);
    }

    private static void crashOnNewThread(String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
    }
}

/*
 * Checks native crash reporting by running Child in a separate JVM, since a SIGSEGV ends the
 * process that receives it. The child enables debug logging, initializes and sends itself SIGSEGV.
 * The parent then reads the child's log output and the report that its local server stored.
 */
package com.tencent.slog.sharklog;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import stubs.ReportServer;

public class SharkNativeCrashTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fatalSignalIsReportedAndDebugLogged() throws Exception {
        File reports = tmp.newFolder();
        HttpServer server = ReportServer.start(0, reports);
        // The child shares this JVM's class and library paths, gets the server port through a
        // system property, and has core dumps turned off. JUnitCore runs Child directly, and the
        // working directory is a temp folder.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Drobolectric.usePreinstrumentedJars=false", "-Drobolectric.logging=stdout", "-XX:-CreateCoredumpOnCrash",
                "-Dreport.port=" + server.getAddress().getPort(), JUnitCore.class.getName(), Child.class.getName())
                .directory(tmp.newFolder()).redirectErrorStream(true).start();
        // Reading to end of stream blocks until the child has exited, so the crash and upload are
        // over before the server stops.
        String output = new String(child.getInputStream().readAllBytes());
        server.stop(0);

        // Logged by the first injectNativeCrashHandler, which ran before initialization.
        assertTrue(output, output.contains("E/SharkLog: call initialize() first"));
        assertTrue(output, output.contains("D/SharkLog: config reportHost = 127.0.0.1"));
        // The tombstone must be written before the upload is logged with a 200 response.
        assertTrue(output, output.matches("(?s).*D/SharkLog: tombstone written: .*D/SharkLog: upload of .*: HTTP/1.1 200.*"));
        String report = new String(Files.readAllBytes(reports.listFiles()[0].toPath()));
        assertTrue(report, report.contains("id4client = native-crash-client"));
        assertTrue(report, report.contains("signal 11 (SIGSEGV), code 0"));
        // The registers section must start with a 16-digit value for r8 or x0, the first general
        // register named on x86-64 or on arm64.
        assertTrue(report, report.matches("(?s).*--- registers ---\n(r8|x0) +[0-9a-f]{16}\n.*"));
        // The first backtrace frame must lie in libsharklog.so.
        assertTrue(report, report.matches("(?s).*--- native backtrace ---\n#00 pc \\S+ \\S*libsharklog.so .*"));
    }

    // run by the child JVM alone: surefire leaves nested classes out
    @RunWith(RobolectricTestRunner.class)
    public static class Child
    {
        @Test
        public void crash() throws Exception {
            // Debug logging is turned on first so that the later config and upload lines reach the
            // output.
            SharkLog.enableDebug();
            SharkLog.setReportHost("127.0.0.1");
            SharkLog.setReportPort(Integer.getInteger("report.port"));
            SharkLog.injectNativeCrashHandler();
            SharkLog.initializeFromJava(RuntimeEnvironment.getApplication(), "native-crash-client");
            // This call follows initialization, so it installs the native handler.
            SharkLog.injectNativeCrashHandler();
            // Sends SIGSEGV to this very process.
            new ProcessBuilder("kill", "-SEGV", "" + ProcessHandle.current().pid()).start().waitFor();
            // Keeps the test running while the signal handler writes and uploads the tombstone and
            // the process dies.
            Thread.sleep(10000);
        }
    }
}

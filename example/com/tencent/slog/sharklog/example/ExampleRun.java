/*
 * Runs ExampleApplication under Robolectric and throws an uncaught exception on a worker thread,
 * so the handlers installed in its onCreate see a Java crash.
 */
package com.tencent.slog.sharklog.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRun
{
    @Test
    public void crash() throws InterruptedException {
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("example crash");
        });
        worker.start();
        // The uncaught-exception handler runs on the worker before it ends, so join waits until
        // the crash has been handled.
        worker.join();
    }
}

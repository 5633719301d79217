/*
 * Sets up crash reporting when the example app starts. The report host and port are set before
 * initializing, then a custom pair is added, both crash handlers are installed, and unfinished
 * reports are resent.
 */
package com.tencent.slog.sharklog.example;

import android.app.Application;

import com.tencent.slog.sharklog.SharkLog;

public class ExampleApplication extends Application
{
    @Override
    public void onCreate() {
        super.onCreate();
        SharkLog.setReportHost("127.0.0.1");
        SharkLog.setReportPort(7001);
        SharkLog.initializeFromJava(this, "example-client");
        SharkLog.appendCustomPair("screen", "main");
        SharkLog.injectJavaExceptionHandler();
        SharkLog.injectNativeCrashHandler();
        SharkLog.startReportUnfinishedThread(10);
    }
}
